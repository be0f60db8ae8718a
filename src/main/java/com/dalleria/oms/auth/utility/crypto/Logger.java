/*
 * Static facade that sends this package's log lines to OnePassLogger under one fixed tag. Every
 * method logs at debug level except logText, which logs at info.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.common.logger.OnePassLogger;

/**
 * The crypto package's log, written through the SDK's log.
 */
public class Logger {
    private static final String TAG = "AuthCrypto";

    public static void log(String where, String message) {
        OnePassLogger.d(TAG, where, message);
    }

    public static void log(String message) {
        OnePassLogger.d(TAG, "", message);
    }

    /**
     * Same as log(String): debug level with an empty where argument.
     */
    public static void logMessage(String message) {
        OnePassLogger.d(TAG, "", message);
    }

    public static void logText(String where, String message) {
        OnePassLogger.i(TAG, where, message);
    }

    /**
     * Hex dump through printHex, with an empty where argument.
     */
    public static void dumpBytes(String label, byte[] data) {
        OnePassLogger.printHex(TAG, label, "", data);
    }
}
