package com.dalleria.oms;

import android.app.Activity;
import android.os.Build;

/**
 * The look of the ASM's screens (status and navigation bars) as they read it: the platform's own bars.
 */
public class OMSManager {
    private static int sStatusBarColor = 0;
    private static boolean sLightStatusBar = false;
    private static int sNavigationBarColor = 0;
    private static boolean sLightNavigationBar = false;
    private static boolean sUseVerifyCountFromServer = false;

    /** Colours the activity's status bar with the colour resource set here, if any. */
    public static void ChangeStatusBarColor(Activity activity) {
        if (activity == null || sStatusBarColor == 0 || Build.VERSION.SDK_INT < 21) {
            return;
        }
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(sStatusBarColor));
    }

    public static boolean GetLightStatusBar() {
        return sLightStatusBar;
    }

    public static int GetNavigationBarColor() {
        return sNavigationBarColor;
    }

    public static boolean IsLightNavigationBar() {
        return sLightNavigationBar;
    }

    public static boolean IsUseVerifyCountFromServer() {
        return sUseVerifyCountFromServer;
    }
}
