/*
 * Runs the home-screen widget under Robolectric and checks where each of its four buttons leads:
 * the main screen with a button number, another app's launcher activity, or a store page. A widget
 * is built from R.layout.sr_widget through the shadow widget manager, a button is clicked, the
 * broadcast that the click sent is handed to SRWidget.onReceive, and the activity it started is
 * read back. Only the first test seeds the package manager so that com.RLP.railpolice is installed
 * with a launcher entry. The other tests send the button actions straight to the receiver with
 * nothing installed, which reaches the store fallbacks.
 */
package kr.co.talladex.newapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import kr.co.talladex.newapp.R;
import kr.co.talladex.newapp.main.SRMainActivity;

@RunWith(RobolectricTestRunner.class)
public class SRWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps a widget button; Android hands its broadcast to a new SRWidget, as the manifest declares. Returns the activity it started. */
    private Intent tap(View widget, int button) {
        widget.findViewById(button).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Takes the last recorded broadcast, which is the one this click just sent; earlier taps
        // leave their broadcasts in the list as well.
        new SRWidget().onReceive(app, broadcasts.get(broadcasts.size() - 1));
        // getNextStartedActivity removes the intent from the queue, so each tap reads only its own
        // start, or null if nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheAppAnotherAppOrAStorePage() {
        PackageInfo railPolice = new PackageInfo();
        railPolice.packageName = "com.RLP.railpolice";
        // Installing the package alone gives no launcher entry; the resolve info added next lets a
        // MAIN/LAUNCHER query for the package resolve to com.RLP.railpolice.Main.
        shadowOf(app.getPackageManager()).installPackage(railPolice);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.RLP.railpolice";
        launcher.activityInfo.name = "com.RLP.railpolice.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.RLP.railpolice"), launcher);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(SRWidget.class, R.layout.sr_widget));

        Intent main = tap(widget, R.id.favor_btn);
        assertEquals(SRMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1", main.getStringExtra("btnNo"));
        // The flags must be exactly these two, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertEquals("2", tap(widget, R.id.recent_btn).getStringExtra("btnNo"));
        assertEquals("com.RLP.railpolice.Main", tap(widget, R.id.rlp_btn).getComponent().getClassName());
        assertEquals("onestore://common/product/0000750778", tap(widget, R.id.safe_btn).getDataString());
    }

    @Test
    public void appNotInstalledOpensItsStorePage() {
        // Each test gets a fresh application, so com.RLP.railpolice is not installed here and
        // BUTTON3 has to fall back to the market page.
        new SRWidget().onReceive(app, new Intent("kr.co.talladex.newapp.BUTTON3"));
        assertEquals("market://details?id=com.RLP.railpolice", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noStoreAppToOpenTheStorePageIsNoCrash() {
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // as on a device with no store app, so both fallbacks must survive that.
        shadowOf(app).checkActivities(true);
        new SRWidget().onReceive(app, new Intent("kr.co.talladex.newapp.BUTTON3"));
        new SRWidget().onReceive(app, new Intent("kr.co.talladex.newapp.BUTTON4"));
        // Both starts failed, so no activity was recorded.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
