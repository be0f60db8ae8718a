/*
 * Drives the intro activity under Robolectric. Each test builds a fresh activity in setUp, which
 * also captures the permission guide dialog shown on start. Tests then tap slides, click dialog
 * buttons or feed permission results straight into onRequestPermissionsResult. Finishing the intro
 * by done or skip must store isFirst = "N" in the TALLADEX preferences and start the web screen,
 * while declining the guide must finish without storing it. Whether a denial raised a second
 * settings dialog is judged by whether getLatestAlertDialog still returns the guide afterwards.
 */
package kr.co.talladex.newapp.intro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.co.talladex.newapp.AppStart;
import kr.co.talladex.newapp.webview.SRWebActivity;

@RunWith(RobolectricTestRunner.class)
public class SRIntroActivityTest {
    /**
     * The PackageManager result codes, shortened so the result arrays in the permission tests stay
     * readable.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;
    private SRIntroActivity intro;
    private AlertDialog guide;

    @Before
    public void setUp() {
        intro = Robolectric.buildActivity(SRIntroActivity.class).setup().get();
        // Taken right after setup, so it is the guide shown on start; later tests compare against
        // it with assertSame to tell whether a newer dialog appeared.
        guide = ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertOpensWebAndStoresFlag() {
        // Drains the main looper so any work posted by the tap has run before the started intent,
        // the stored preference and the finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(SRWebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals("N", intro.getSharedPreferences("TALLADEX", Context.MODE_PRIVATE).getString("isFirst", null));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void doneOnTheLastSlideStoresTheFlagAndOpensTheWebScreen() {
        // Three NEXT taps move from the first slide to the last one, where the done button
        // appears; every tap is asserted to have succeeded.
        for (int i = 0; i < 3; i++) {
            assertTrue(AppStart.tap(intro, "NEXT"));
        }
        assertTrue(AppStart.tap(intro, "SRT예매"));
        assertOpensWebAndStoresFlag();
    }

    @Test
    public void skipStoresTheFlagAndOpensTheWebScreen() {
        assertTrue(AppStart.tap(intro, "건너뛰기"));
        assertOpensWebAndStoresFlag();
    }

    @Test
    public void acceptingTheGuideRequestsThePermissionsOfThisApiLevel() {
        click(guide, DialogInterface.BUTTON_POSITIVE);
        // Request code 1 marks the request made from the guide; the permission list is the one
        // asked for at the API level this test runs on.
        assertEquals(1, shadowOf(intro).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_PHONE_NUMBERS"}, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void decliningTheGuideClosesTheIntroWithoutTheFlag() {
        click(guide, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(intro.isFinishing());
        // A null read means the key was never written, so the next launch still counts as a first
        // run.
        assertEquals(null, intro.getSharedPreferences("TALLADEX", Context.MODE_PRIVATE).getString("isFirst", null));
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the main looper after the click so the listener's effects, such as a permission
        // request, a finish or a started activity, are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog answer(int requestCode, String[] permissions, int[] results) {
        // Calls the callback directly, without a system prompt, then returns the newest dialog; if
        // the result showed nothing, that is still the guide.
        intro.onRequestPermissionsResult(requestCode, permissions, results);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void allGrantedOrOnlyPhoneNumbersDeniedNeedsNoSettings() {
        // Three results that must raise no new dialog: everything granted; only READ_PHONE_NUMBERS
        // denied; and a denial under request code 2 rather than the guide's code 1.
        assertSame(guide, answer(1, new String[] {"a", "b"}, new int[] {G, G}));
        assertSame(guide, answer(1, new String[] {"a", "android.permission.READ_PHONE_NUMBERS"}, new int[] {G, D}));
        assertSame(guide, answer(2, new String[] {"a"}, new int[] {D}));
    }

    @Test
    public void aDecidingDenialOffersTheSettingsScreen() {
        // One denied permission other than READ_PHONE_NUMBERS under code 1, here the third of
        // three, raises the settings dialog even though the first two were granted.
        AlertDialog settings = answer(1, new String[] {"a", "b", "c"}, new int[] {G, G, D});
        assertNotSame(guide, settings);
        click(settings, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
    }

    @Test
    public void nothingGrantedOffersSettingsAndCloseFinishes() {
        // A single denied READ_PHONE_STATE leaves nothing granted; the settings dialog's negative
        // button then finishes the intro.
        AlertDialog settings = answer(1, new String[] {"android.permission.READ_PHONE_STATE"}, new int[] {D});
        assertNotSame(guide, settings);
        click(settings, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(intro.isFinishing());
    }
}
