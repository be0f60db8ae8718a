/*
 * Every public method funnels into write, which sends a line to logcat when its tag is writable
 * and to the AppLogger file when collection is on. The two checks are independent, so a line may
 * reach either sink, both or neither. line builds the text as "Class.method message", skipping
 * empty parts.
 */
package com.dalleria.common.logger;

import android.util.Log;

import logging.AppLogger;

/**
 * The SDK's log. Lines go to logcat while writable logs are switched on
 * (OPLoggerManager.SetIsWritableLog, or per tag with its tag argument), and to the collected log file while the
 * server has log collection on.
 */
public class OnePassLogger {
    static final String TAG = "OnePass";
    /**
     * Null until SetLogger runs; before that, collected logging drops lines even when the server
     * has collection switched on.
     */
    private static AppLogger logger;

    public static void SetLogger() {
        logger = AppLogger.getLogger("OnePassLogger");
    }

    public static void a(String message) {
        write(Log.ASSERT, TAG, message);
    }

    public static void a(String method, String startEnd, String message) {
        write(Log.ASSERT, TAG, line(method, startEnd, message));
    }

    public static void v(String message) {
        write(Log.VERBOSE, TAG, message);
    }

    /**
     * The three-argument forms carry no class name: d("T", "post", "x") logs "post x" under tag T.
     */
    public static void d(String tag, String method, String message) {
        write(Log.DEBUG, tag, line(null, method, message));
    }

    public static void d(String tag, String className, String method, String message) {
        write(Log.DEBUG, tag, line(className, method, message));
    }

    public static void i(String tag, String method, String message) {
        write(Log.INFO, tag, line(null, method, message));
    }

    public static void i(String tag, String className, String method, String message) {
        write(Log.INFO, tag, line(className, method, message));
    }

    public static void w(String tag, String method, String message) {
        write(Log.WARN, tag, line(null, method, message));
    }

    public static void w(String tag, String className, String method, String message) {
        write(Log.WARN, tag, line(className, method, message));
    }

    public static void e(String tag, String method, String message) {
        write(Log.ERROR, tag, line(null, method, message));
    }

    public static void e(String tag, String className, String method, String message) {
        write(Log.ERROR, tag, line(className, method, message));
    }

    public static void printHex(byte[] data) {
        printHex(TAG, null, null, data);
    }

    public static void printHex(String tag, byte[] data) {
        printHex(tag, null, null, data);
    }

    /**
     * Returns before any formatting when neither sink would take the output. Each row shows a
     * four-digit hex offset, then 16 bytes in uppercase hex, then their printable characters.
     */
    public static void printHex(String tag, String method, String label, byte[] data) {
        if (!isWritable(tag) && !OPLoggerManager.GetIsCollectLog()) {
            return;
        }
        String head = line(null, method, label);
        if (data == null) {
            write(Log.INFO, tag, head + " null");
            return;
        }
        write(Log.INFO, tag, head + " (" + data.length + ")");
        for (int off = 0; off < data.length; off += 16) {
            StringBuilder hex = new StringBuilder(16 * 3);
            StringBuilder text = new StringBuilder(16);
            int end = Math.min(off + 16, data.length);
            for (int i = off; i < end; i++) {
                int b = data[i] & 0xFF;
                // forDigit yields lowercase letters, hence toUpperCase: 0xAB prints as "AB ".
                hex.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)))
                        .append(' ');
                // Only 0x20 to 0x7E print as themselves; 0x0A and bytes from 0x80 upward appear as
                // '.'.
                text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            }
            // Pads a short last row to 16 columns so the text column lines up: 5 bytes get 11
            // three-space gaps.
            for (int i = end; i < off + 16; i++) {
                hex.append("   ");
            }
            // An offset of 32 prints as 0020.
            write(Log.INFO, tag, String.format("%04X  %s %s", off, hex, text));
        }
    }

    /**
     * A null or empty className or method is dropped together with its separator; a null message
     * is appended as the text "null".
     */
    private static String line(String className, String method, String message) {
        StringBuilder sb = new StringBuilder();
        if (className != null && !className.isEmpty()) {
            sb.append(className).append('.');
        }
        if (method != null && !method.isEmpty()) {
            sb.append(method).append(' ');
        }
        sb.append(message);
        return sb.toString();
    }

    private static boolean isWritable(String tag) {
        return OPLoggerManager.GetIsWritableLog(tag);
    }

    private static void write(int priority, String tag, String message) {
        // A null tag falls back to "OnePass", which is then also the tag whose writable setting is
        // checked.
        if (tag == null) {
            tag = TAG;
        }
        if (message == null) {
            message = "null";
        }
        if (isWritable(tag)) {
            Log.println(priority, tag, message);
        }
        if (OPLoggerManager.GetIsCollectLog() && logger != null) {
            // Collected lines are always written at info level, whatever their priority, with the
            // tag prefixed.
            logger.info(tag + " " + message);
        }
    }
}
