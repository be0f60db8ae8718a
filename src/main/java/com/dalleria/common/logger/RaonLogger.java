package com.dalleria.common.logger;

import logging.AppLogger;

import android.util.Log;

import com.dalleria.common.context.struct.CertInfo;

@Deprecated
public class RaonLogger {
    final static String TAG = "OnePass";
    private static AppLogger logger;
    private static boolean isDebug;
    private static boolean isWriteLog;

    public static boolean GetIsDebug() {
        return isDebug;
    }

    public static void SetIsDebug(boolean isDebug) {
        RaonLogger.isDebug = isDebug;
    }

    public static void SetLogger() {
        logger = AppLogger.getLogger("OnePassLogger");
    }

    public static void a(String message) {
        OnePassLogger.a(message);
    }

    public static void d(String TAG, String METHOD, String message) {
        OnePassLogger.d(TAG, METHOD, message);
    }

    public static void e(String TAG, String METHOD, String message) {
        OnePassLogger.e(TAG, METHOD, message);
    }

    public static void i(String TAG, String METHOD, String message) {
        OnePassLogger.i(TAG, METHOD, message);
    }

    public static void printHex(String TAG, String METHOD, String START_END, byte[] data) {
        OnePassLogger.printHex(TAG, METHOD, START_END, data);
    }

    public static void v(String message) {
        OnePassLogger.v(message);
    }

    public static void w(String TAG, String METHOD, String message) {
        OnePassLogger.w(TAG, METHOD, message);
    }

    public static void a(String METHOD, String START_END, String message) {
        OnePassLogger.a(METHOD, START_END, message);
    }

    public static void printHex(byte[] data) {
        int bytes = data.length;
        int line = bytes / 16;
        int lineIndex = 0;

        Log.i(RaonLogger.TAG, CertInfo.decode(""));
        Log.i(RaonLogger.TAG, RSLogger.decode(""));
        if(OPLoggerManager.GetIsCollectLog()) {
            logger.info(CertInfo.decode(""));
            logger.info(RSLogger.decode(""));
        }

        int i;
        while(lineIndex <= line) {
            StringBuffer line_str = new StringBuffer(16 * 5 + 3);
            int j = 16;
            int index = lineIndex * j;
            int offset = Math.min(j, bytes - index);

            for(i = 0; i < offset; ++i) {
                char high = forDigit(data[index + i] >> 4 & 15, 16);
                char low = forDigit(data[index + i] & 15, 16);
                line_str.append(Character.toUpperCase(high));
                line_str.append(Character.toUpperCase(low));
                line_str.append(':');
            }

            for(; j >= offset; --j) {
                line_str.append(CertInfo.decode(""));
            }

            for(i = 0; i < offset; ++i) {
                if(isISOControl((char)data[index + i])) {
                    line_str.append('.');
                } else {
                    line_str.append((char)data[index + i]);
                }
            }

            Log.i(TAG, RSLogger.decode("") + line_str);
            if(OPLoggerManager.GetIsCollectLog()) {
                logger.info(CertInfo.decode("") + line_str);
            }

            ++lineIndex;
        }

    }

    public static boolean IsLogging() {
        return true;
    }

    public static char forDigit(int digit, int radix) {
        return digit >= radix || digit < 0 || radix < 2 || radix > 36 ? '\u0000' : (char)(digit < 10 ? '0' + digit : 'W' + digit);
    }

    public static boolean isISOControl(char c) {
        return c <= 159 && (c <= 31 || c >= 127);
    }
}
