/*
 * Static store of the dialog's look-and-feel values. The getters take a Context but ignore it, and
 * there are no setters. Apart from the public container layout name, every caller therefore sees
 * the same defaults for the life of the process.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger;

import android.content.Context;
import android.graphics.Color;

/**
 * The colours, texts and icons of the fingerprint dialog, as it reads them:
 * the platform's own message texts, dark text, red for a failure, no icons of its own.
 */
public class FingerPrintInterfaceUI {
    /** The name of the host's container layout for the fingerprint screen. */
    public static String resName_containerLayout = "";

    /**
     * Hint text is dark grey, titles black, failures red and success blue.
     */
    private static int sHintColor = Color.DKGRAY;
    private static int sTitleColor = Color.BLACK;
    private static int sFailColor = Color.RED;
    private static int sSuccessColor = Color.BLUE;

    /**
     * All six texts are empty strings, including the failure variants of hint and title.
     */
    private static String sHintStr = "";
    private static String sTitleStr = "";
    private static String sFailStr = "";
    private static String sSuccessStr = "";
    private static String sHintStrFail = "";
    private static String sTitleStrFail = "";

    /**
     * All four icon ids are 0.
     */
    private static int sOverTryIconResId = 0;
    private static int sFailIconResId = 0;
    private static int sHintIconResId = 0;
    private static int sSuccessIconResId = 0;

    public static int GetHintColor(Context context) {
        return sHintColor;
    }

    public static int GetTitleColor(Context context) {
        return sTitleColor;
    }

    public static int GetFailColor(Context context) {
        return sFailColor;
    }

    public static int GetSuccessColor(Context context) {
        return sSuccessColor;
    }

    public static String GetHintStr(Context context) {
        return sHintStr;
    }

    public static String GetTitleStr(Context context) {
        return sTitleStr;
    }

    public static String GetFailStr(Context context) {
        return sFailStr;
    }

    public static String GetSuccessStr(Context context) {
        return sSuccessStr;
    }

    public static String GetHintStrFail(Context context) {
        return sHintStrFail;
    }

    public static String GetTitleStrFail(Context context) {
        return sTitleStrFail;
    }

    public static int GetOverTryIconResId(Context context) {
        return sOverTryIconResId;
    }

    public static int GetFailIconResId(Context context) {
        return sFailIconResId;
    }

    public static int GetHintIconResId(Context context) {
        return sHintIconResId;
    }

    public static int GetSuccessIconResId(Context context) {
        return sSuccessIconResId;
    }

    /** The text shown for a fingerprint error or help code: the platform's own message. */
    public static String getFingerPrintInterfaceErrStr(int code, String platformMessage) {
        // The code is ignored; for example, code 7 with message "x" gives "x", and a null message
        // gives null.
        return platformMessage;
    }
}
