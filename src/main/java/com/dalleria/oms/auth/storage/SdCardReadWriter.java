/*
 * Moves authentication data between external files and memory through FileUtils, logging each step
 * through OnePassLogger under one tag. Reading can go two ways: parse a file's UTF-8 text into an
 * AuthData, or Base64-encode a file's raw bytes into the URL of an AuthData the caller supplies.
 * Writing stores text or bytes at a path. Every method is static and package-private, reports
 * failure through a false or null result instead of an exception, and keeps no state between
 * calls.
 */
package com.dalleria.oms.auth.storage;

import com.priretec.fido.file.FileUtils;
import com.priretec.fido.model.AuthData;
import com.priretec.fido.util.Base64Helper;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.store.AsmStrings;
import com.dalleria.oms.auth.storage2.SessionData;

public class SdCardReadWriter {
    private static final String TAG = "SDReadWriter";

    /**
     * Changes the given authData only on success; when the file cannot be read, the object is left
     * untouched and false is returned.
     */
    static boolean readInto(String path, AuthData authData) {
        byte[] external = FileUtils.readExternalBytes(path);
        if (external == null) {
            OnePassLogger.w(TAG, SessionData.decodeString(""), AsmStrings.decode(""));
            OnePassLogger.d(TAG, SessionData.decodeString(""), AsmStrings.decode(""));
            return false;
        }

        // No-wrap Base64 keeps the encoded bytes on a single line, so the URL built next contains
        // no line breaks.
        String value = Base64Helper.encodeNoWrapToString(external);
        authData.setUrl(SessionData.decodeString("") + value);
        OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
        return true;
    }

    static AuthData parse(String path) {
        OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
        OnePassLogger.i(TAG, AsmStrings.decode(""), SessionData.decodeString("") + path);

        AuthData authData = null;
        String external = FileUtils.readExternalText(path, "UTF-8");
        if (external == null) {
            OnePassLogger.w(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
            OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
            return null;
        }

        try {
            // Any exception from parsing is logged and swallowed, so authData stays null and
            // callers get the same null result as for an unreadable file.
            authData = AuthData.parse(external);
        } catch (Exception e) {
            OnePassLogger.e(TAG, AsmStrings.decode(""), SessionData.decodeString("") + e.getMessage());
        }
        OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
        return authData;
    }

    static boolean verify(String path, String content) {
        OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
        OnePassLogger.i(TAG, AsmStrings.decode(""), SessionData.decodeString("") + path);

        OnePassLogger.i(TAG, AsmStrings.decode(""), SessionData.decodeString("") + content);
        // Despite its name, this method writes content to path as UTF-8, and the boolean reports
        // only whether that write succeeded.
        if (!FileUtils.writeExternalText(path, content, "UTF-8")) {
            OnePassLogger.w(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
            OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
            return false;
        }

        OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
        return true;
    }

    static boolean checkBytes(byte[] file, String path) {
        OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
        OnePassLogger.i(TAG, AsmStrings.decode(""), SessionData.decodeString("") + path);

        // The write result from FileUtils is passed on unchanged: false after logging a warning,
        // true otherwise.
        if (!FileUtils.writeExternalBytes(file, path)) {
            OnePassLogger.w(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
            OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
            return false;
        }

        OnePassLogger.d(TAG, AsmStrings.decode(""), SessionData.decodeString(""));
        return true;
    }
}
