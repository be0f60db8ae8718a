// Stand-in for the commercial TransKey secure-keypad library: its full-screen keypad. It shows the
// keypad of i and answers RESULT_OK with the sealed digits (i's extras) or RESULT_CANCELED.
package com.softsecurity.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

public class TransKeyActivity extends Activity implements c_2 {
    private i mKeypad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        setContentView(root);
        mKeypad = new i(this);
        mKeypad.a(getIntent(), null, null, null, root, null, null);
        mKeypad.a((c_2) this);
    }

    @Override
    public void cancel(Intent data) {
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void done(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }
}
