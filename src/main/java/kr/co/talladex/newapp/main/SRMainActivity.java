/*
 * A routing screen with no view of its own. It reads one flag from the app's private preferences,
 * starts the intro or the web screen, passes along any extras it received, and closes itself.
 */
package kr.co.talladex.newapp.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.co.talladex.newapp.intro.activity.SRIntroActivity;
import kr.co.talladex.newapp.webview.SRWebActivity;

/**
 * The launcher: the intro on the first run (until SRIntroActivity stores isFirst="N"), the web screen after that.
 */
public class SRMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anything other than "N", including the missing-key default "Y", counts as a first run.
        boolean first = !"N".equals(getSharedPreferences("TALLADEX", MODE_PRIVATE).getString("isFirst", "Y"));
        Intent next = new Intent(this, first ? SRIntroActivity.class : SRWebActivity.class);
        if (getIntent().getExtras() != null) {
            next.putExtras(getIntent().getExtras());
        }
        startActivity(next);
        // finish removes this activity, so Back from the next screen does not return to it.
        finish();
    }
}
