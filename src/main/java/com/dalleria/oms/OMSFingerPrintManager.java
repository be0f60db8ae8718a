package com.dalleria.oms;

import android.os.Handler;

import com.dalleria.oms.callback.IOnePassFingerPrintErrorMessageCallback;

/**
 * What a host app sets for the fingerprint screens. Nothing set: the fingerprint
 * dialog (not the biometric prompt), no custom layout, no texts of its own.
 */
public class OMSFingerPrintManager {
    private static boolean sUseBiometric = false;
    private static int sFingerPrintLayout = 0;
    private static int sErrorIconResId = 0;
    private static boolean sUseAniGIF = false;
    private static boolean sShowErrorIcon = false;
    private static IOnePassFingerPrintErrorMessageCallback sErrorMessageCallback = null;
    private static Handler sCancelHandler = null;
    private static boolean sPostDelayedSuccessStatus = false;
    private static long sPostDelayMillis = 0;
    private static String sBiometricTitle = null;
    private static String sBiometricSubTitle = null;
    private static String sBiometricDescription = null;
    private static String sBiometricCancel = null;

    public static void SetUseBiometric(boolean use) {
        sUseBiometric = use;
    }

    public static boolean IsUseBiometric() {
        return sUseBiometric;
    }

    public static void SetFingerPrintLayout(int layoutResId) {
        sFingerPrintLayout = layoutResId;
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

    public static void SetUseAniGIF(boolean use) {
        sUseAniGIF = use;
    }

    public static boolean IsUseAniGIF() {
        return sUseAniGIF;
    }

    public static void SetShowErrorIcon(boolean show) {
        sShowErrorIcon = show;
    }

    public static boolean IsShowErrorIcon() {
        return sShowErrorIcon;
    }

    public static void SetErrorMessageCallback(IOnePassFingerPrintErrorMessageCallback callback) {
        sErrorMessageCallback = callback;
    }

    public static IOnePassFingerPrintErrorMessageCallback GetErrorMessageCallback() {
        return sErrorMessageCallback;
    }

    public static void SetCancelHandler(Handler handler) {
        sCancelHandler = handler;
    }

    public static Handler GetCancelHandler() {
        return sCancelHandler;
    }

    public static void SetPostDelayedSuccessStatus(boolean delayed, long millis) {
        sPostDelayedSuccessStatus = delayed;
        sPostDelayMillis = millis;
    }

    public static boolean IsPostDelayedSuccessStatus() {
        return sPostDelayedSuccessStatus;
    }

    public static long GetPostDelayMillis() {
        return sPostDelayMillis;
    }

    public static void SetBiometricTexts(String title, String subTitle, String description, String cancel) {
        sBiometricTitle = title;
        sBiometricSubTitle = subTitle;
        sBiometricDescription = description;
        sBiometricCancel = cancel;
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
