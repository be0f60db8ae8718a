/*
 * Checks how SRMainActivity routes a launch: it finishes at once and starts the intro when the
 * isFirst preference is absent, or the web screen once it holds "N".
 */
package kr.co.talladex.newapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.talladex.newapp.intro.activity.SRIntroActivity;
import kr.co.talladex.newapp.webview.SRWebActivity;

@RunWith(RobolectricTestRunner.class)
public class SRMainActivityTest {
    private Intent launch() {
        SRMainActivity main = Robolectric.buildActivity(SRMainActivity.class).setup().get();
        // The launcher finishes itself in both cases, so the started intent is the only outcome
        // left to inspect.
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensTheIntro() {
        assertEquals(SRIntroActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void laterRunOpensTheWebScreen() {
        // commit writes synchronously, so the value is stored before the activity is built and
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("TALLADEX", Context.MODE_PRIVATE)
                .edit().putString("isFirst", "N").commit();
        assertEquals(SRWebActivity.class.getName(), launch().getComponent().getClassName());
    }
}
