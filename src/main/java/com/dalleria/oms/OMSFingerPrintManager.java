/*
 * Process-wide static settings that the fingerprint screens read through getters. Only the error
 * icon has a setter; every other value stays at its field default for the life of the process. So
 * GetErrorMessageCallback, GetCancelHandler and the four biometric text getters always return null
 * here, and callers must handle that.
 */
package com.dalleria.oms;

import android.os.Handler;

import com.dalleria.oms.callback.IOnePassFingerPrintErrorMessageCallback;

/**
 * The fingerprint screens' settings as they read them: the fingerprint dialog (not the
 * biometric prompt), no custom layout, no texts of its own; the screen sets its error icon.
 */
public class OMSFingerPrintManager {
    private static boolean sUseBiometric = false;
    private static int sFingerPrintLayout = 0;
    /**
     * Set by the screen and read back through GetErrorIconResId. It is static, so the last value
     * set wins for every screen.
     */
    private static int sErrorIconResId = 0;
    private static boolean sUseAniGIF = false;
    private static boolean sShowErrorIcon = false;
    /**
     * Null, so a caller that gets it must check before use.
     */
    private static IOnePassFingerPrintErrorMessageCallback sErrorMessageCallback = null;
    /**
     * Null, so no handler is given to the screens for cancelling.
     */
    private static Handler sCancelHandler = null;
    /**
     * With this false and a delay of 0, there is no delayed success status.
     */
    private static boolean sPostDelayedSuccessStatus = false;
    private static long sPostDelayMillis = 0;
    /**
     * The four prompt texts below are null, not empty strings.
     */
    private static String sBiometricTitle = null;
    private static String sBiometricSubTitle = null;
    private static String sBiometricDescription = null;
    private static String sBiometricCancel = null;

    public static boolean IsUseBiometric() {
        return sUseBiometric;
    }

    public static int GetFingerPrintLayout() {
        return sFingerPrintLayout;
    }

    public static void SetErrorIconResId(int resId) {
        sErrorIconResId = resId;
    }

    public static int GetErrorIconResId() {
        return sErrorIconResId;
    }

    public static boolean IsUseAniGIF() {
        return sUseAniGIF;
    }

    public static boolean IsShowErrorIcon() {
        return sShowErrorIcon;
    }

    public static IOnePassFingerPrintErrorMessageCallback GetErrorMessageCallback() {
        return sErrorMessageCallback;
    }

    public static Handler GetCancelHandler() {
        return sCancelHandler;
    }

    public static boolean IsPostDelayedSuccessStatus() {
        return sPostDelayedSuccessStatus;
    }

    public static long GetPostDelayMillis() {
        return sPostDelayMillis;
    }

    public static String GetBiometricTitle() {
        return sBiometricTitle;
    }

    public static String GetBiometricSubTitle() {
        return sBiometricSubTitle;
    }

    public static String GetBiometricDescription() {
        return sBiometricDescription;
    }

    public static String GetBiometricCancel() {
        return sBiometricCancel;
    }
}
