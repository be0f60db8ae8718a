/*
 * Builds, stores and registers an authenticator record for an Android Context, and can clear it
 * again. initialize fills a fresh AuthData through configure and saves it with AuthDataStore. It
 * then reads stored bytes into the record's names and writes the record's JSON and a block of
 * random bytes to files through SdCardReadWriter. validate loads the stored record and three byte
 * arrays and passes them to AuthenticatorHelper.register, and wipe calls
 * AuthenticatorHelper.clear. Each public method stops at the first call whose result reports
 * failure, logs a warning and returns false.
 */
package com.dalleria.oms.auth.storage;

import android.content.Context;

import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.error.ProtocolException2;
import com.priretec.fido.model.AuthBlock;
import com.priretec.fido.model.AuthData;
import com.priretec.fido.model.RecordHeader;
import com.priretec.fido.model.ShortPair;
import com.priretec.fido.util.Base64Helper;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.command.SignCmdResponse;
import com.dalleria.oms.auth.utility.AuthenticatorHelper;
import com.dalleria.oms.auth.utility.AuthDataStore;

public class SecureStorageSetup {
    private static final String TAG = "";
    public static final String emptyStringR = "";
    public static final String emptyStringW = "";
    public static final String emptyStringV = "";
    public static final String emptyStringN = "";
    public static final String emptyStringU = "";
    public static final String emptyStringI = "";
    public static final String emptyStringE = "";
    public static final String emptyStringP = "";
    public static final String emptyStringO = "";

    /**
     * The order matters: configure must fill the record before it is saved, and setNames must run
     * before toJson so that the JSON written to the file carries the encoded bytes.
     */
    public static boolean initialize(Context context) {
        OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
        AuthData authData = new AuthData();
        if (!configure(authData)) {
            OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
            return false;
        } else if (!AuthDataStore.save(context, "", authData)) {
            OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
            return false;
        } else {
            byte[] bytes = AuthDataStore.readBytes(context, "");
            if (bytes == null) {
                OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
                OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
                return false;
            }

            // The stored bytes are Base64-encoded without line wrapping and become the only entry
            // of a one-element names array.
            String encoded = Base64Helper.encodeNoWrapToString(bytes);
            String[] names = new String[1];
            names[0] = encoded;
            authData.setNames(names);
            if (!SdCardReadWriter.verify("", authData.toJson())) {
                OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
                OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
                return false;
            }

            byte[] randomBytes = null;
            try {
                // A ProtocolException2 here is only logged. randomBytes then stays null and is
                // still passed to checkBytes, and the result of checkBytes alone decides whether
                // initialize succeeds.
                randomBytes = SecureRandomSource.generate();
            } catch (ProtocolException2 e) {
                OnePassLogger.e(TAG, decode(""), SignCmdResponse.decodeText("") + e.getMessage());
            }
            if (!SdCardReadWriter.checkBytes(randomBytes, "")) {
                OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
                OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
                return false;
            }

            OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
            return true;
        }
    }

    /**
     * Collects every input register needs before calling it: the stored AuthData and three byte
     * arrays. It returns false as soon as any of them is null, so register is never reached with a
     * missing input.
     */
    public static boolean validate(Context context) {
        OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
        AuthData authData = AuthDataStore.load(context, "");
        if (authData == null) {
            OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
            return false;
        }

        // register takes this argument as an array of byte arrays, so the single read result is
        // wrapped as its only row.
        byte[][] bytes2D = new byte[1][];
        bytes2D[0] = AuthDataStore.readBytes(context, "");
        if (bytes2D[0] == null) {
            OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
            return false;
        }

        byte[] authbytes = AuthDataStore.readBytes(context, "");
        if (authbytes == null) {
            OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
            return false;
        }

        byte[] cmdbytes = AuthDataStore.readBytes(context, "");
        if (cmdbytes == null) {
            OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
            return false;
        }

        // The casts make the int literals 64, 10 and 4 match register's short, byte and short
        // parameters.
        if (!AuthenticatorHelper.register(context, authData, authbytes, bytes2D, cmdbytes, (short) 64, (byte) 10, (short) 4)) {
            OnePassLogger.w(TAG, decode(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
            return false;
        }

        OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));
        return true;
    }

    /**
     * Mutates the caller's record in place instead of building a new one, and returns true on
     * every path.
     */
    private static boolean configure(AuthData authData) {
        OnePassLogger.d(TAG, decode(""), SignCmdResponse.decodeText(""));

        authData.setMessage("");
        authData.setUserName(decode(""));
        authData.setMode((short) 1);

        ShortPair pair = new ShortPair();
        pair.setFirst((short) 1);
        pair.setSecond((short) 0);

        ShortPair[] keys = new ShortPair[1];
        keys[0] = pair;
        authData.setKeys(keys);

        authData.setDeviceId("");
        authData.setLevel((short) 2);
        // The count is written in hex: 0x101 equals 257.
        authData.setCount((short) 0x101);
        authData.setCodes(new short[]{15879, 15880});

        AuthBlock block = new AuthBlock();
        block.setIndex(4);

        AuthBlock[] blocks = new AuthBlock[1];
        blocks[0] = block;
        AuthBlock[][] blocks2D = new AuthBlock[1][];
        blocks2D[0] = blocks;
        authData.setBlocks(blocks2D);

        authData.setKeyLength((short) 1);
        authData.setFlags((short) 1);
        authData.setTimeout(1);
        authData.setEnabled(false);
        authData.setVersion((short) 3);
        authData.setToken("");

        // The header setters called with (byte) casts take byte parameters, because a method call
        // never narrows an int literal; setSize accepts a wider type, and 320 would not fit in a
        // byte anyway.
        RecordHeader header = new RecordHeader();
        header.setSize(320);
        header.setCount(240);
        header.setMode((byte) 16);
        header.setLevel((byte) 2);
        header.setSubCode((byte) 0);
        header.setFlags((byte) 0);
        header.setTypeCode((byte) 0);

        RecordHeader[] headers = new RecordHeader[1];
        headers[0] = header;
        authData.setEntries(headers);

        OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), decode(""));
        return true;
    }

    /**
     * Returns false after logging when AuthenticatorHelper.clear reports failure; the byte array
     * passed in is created fresh from a String literal on each call.
     */
    public static boolean wipe(Context context) {
        OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), decode(""));
        if (!AuthenticatorHelper.clear(context, "".getBytes())) {
            OnePassLogger.w(TAG, SignCmdResponse.decodeText(""), decode(""));
            OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), decode(""));
            return false;
        }

        OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), decode(""));
        return true;
    }

    public SecureStorageSetup() {
    }

    // Undoes the alternating XOR mask, walking from the last character backwards.
    public static String decode(String s) {
        // XOR with a fixed char is its own inverse, so running the same masks again restores the
        // input, and this routine encodes as well as decodes.
        char[] chars = new char[s.length()];
        // The masks line up with the end of the string: the last char always uses 'c', the one
        // before it 'J', and so on; for "abc" (length 3), index 2 gets 'c', index 1 gets 'J' and
        // index 0 gets 'c'.
        for (int i = s.length() - 1; i >= 0; i -= 2) {
            chars[i] = (char) (s.charAt(i) ^ 'c');
            // With an odd length, the walk reaches index 0 on a 'c' step, and this break keeps it
            // from reading index -1; with an even length, the loop condition ends the walk
            // instead.
            if (i < 1) {
                break;
            }
            chars[i - 1] = (char) (s.charAt(i - 1) ^ 'J');
        }

        return new String(chars);
    }
}
