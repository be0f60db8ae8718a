/*
 * Builds its view in code and registers itself as the view's status listener. It then passes the
 * intent's receiver into the view and hands the intent to the view to run. When the view reports
 * that it has finished, the activity closes.
 */
package com.dalleria.oms.asm.api.dialog.ui.pin;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;

import com.dalleria.common.listener.IOPAuthnrCancelCallback;
import com.dalleria.common.listener.IOPAuthnrStatusListener;

/**
 * The PIN screen: hosts a {@link NewPinCustomView} that asks the PIN (req 1 setup, 2 verification)
 * and answers the ASM through the intent's "receiver" (code 100, "data"); the screen closes when
 * the view is done.
 */
public class NewPinActivity extends Activity implements IOPAuthnrStatusListener {
    private NewPinCustomView mPinView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPinView = new NewPinCustomView(this);
        setContentView(mPinView);
        mPinView.setAuthnrStatusListener(this);
        // Null when the intent has no "receiver" extra; the view gets the value as it is.
        ResultReceiver receiver = getIntent().getParcelableExtra("receiver");
        mPinView.setResultReceiver(receiver);
        mPinView.process(getIntent(), this);
    }

    @Override
    public void onBackPressed() {
        if (mPinView != null) {
            // Back is routed to the view's cancel path instead of closing the activity directly.
            mPinView.onAuthnrCancel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAuthnrStart(View view, int authnrType, IOPAuthnrCancelCallback cancelCallback, Bundle extras) {
    }

    @Override
    public void onAuthnrFinish(View view, int authnrType, Bundle extras) {
        // Only the finish callback closes the screen; the start callback does nothing.
        finish();
    }
}
