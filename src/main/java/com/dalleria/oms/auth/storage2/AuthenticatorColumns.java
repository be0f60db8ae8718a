/*
 * Names the columns of an authenticator table and reads them from an Android Cursor that is
 * already positioned on a row. Each reader looks up its column index by name on every call, then
 * fetches the value with the cursor's typed getter, so callers must move the cursor to a valid row
 * first. Blob columns come back as arrays, except the index and maximum key handle columns, which
 * are cut down to their first byte. getPrimaryText and getSecondaryText read no column and only
 * forward to helpers in other classes.
 */
package com.dalleria.oms.auth.storage2;

import android.database.Cursor;

import com.dalleria.oms.asm.utility.LogTextCodec;
import com.dalleria.oms.auth.command.SignCmdResponse;

public class AuthenticatorColumns {
    public static final String AAID = "aaid";
    public static final String ATTEST_FULL = "attestfull";
    public static final String ATTEST_PRIV_KEY = "attestprivkey";
    public static final String ATTEST_SURROGATE = "attestsurrogate";
    public static final String AUTHENTICATION_ALG = "authenticationalg";
    public static final String AUTHENTICATOR_INDEX = "authenticatorindex";
    /**
     * Table name rather than a column; the other constants are the column names used by the
     * readers below.
     */
    public static final String AUTHENTICATOR_TBL = "authenticatortbl";
    public static final String AUTHENTICATOR_TYPE = "authenticatortype";
    public static final String AUTHENTICATOR_VERSION = "authenticatorversion";
    public static final String CONTENT_TYPE = "contenttype";
    public static final String KEY_PROTECTION = "keyprotection";
    public static final String MATCHER_PROTECTION = "matcherprotection";
    public static final String MAX_KEY_HANDLES = "maxkeyhandles";
    public static final String PUBLIC_KEY_ALG = "publickeyalg";
    public static final String REG_COUNTER = "regcounter";
    public static final String TC_DISPLAY = "tcdisplay";
    public static final String USER_VERIFICATION = "userverification";
    public static final String WRAP_KEY = "wrapkey";

    public static byte getAuthenticatorIndex(Cursor cursor) {
        // Only the first byte of the blob is kept, so the stored blob must hold at least one byte,
        // or indexing throws ArrayIndexOutOfBoundsException. getColumnIndex returns -1 when the
        // column is missing, and every reader here passes that value straight to the getter.
        return cursor.getBlob(cursor.getColumnIndex(AUTHENTICATOR_INDEX))[0];
    }

    public static byte[] getAaid(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex("aaid"));
    }

    public static short getAuthenticatorType(Cursor cursor) {
        // Readers pick short, int or blob per column; how the cursor treats a stored integer
        // outside the short range is left to the Cursor implementation.
        return cursor.getShort(cursor.getColumnIndex(AUTHENTICATOR_TYPE));
    }

    public static short getKeyProtection(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(KEY_PROTECTION));
    }

    public static short getAuthenticatorVersion(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(AUTHENTICATOR_VERSION));
    }

    public static int getAttestFull(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(ATTEST_FULL));
    }

    public static int getAttestSurrogate(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(ATTEST_SURROGATE));
    }

    public static String getPrimaryText() {
        // Reads no column and takes no cursor; the result comes entirely from
        // SignCmdResponse.decodeText.
        return SignCmdResponse.decodeText("");
    }

    public static short getPublicKeyAlg(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(PUBLIC_KEY_ALG));
    }

    public static short getAuthenticationAlg(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(AUTHENTICATION_ALG));
    }

    public static byte[] getAttestPrivKey(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(ATTEST_PRIV_KEY));
    }

    public static int getRegCounter(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(REG_COUNTER));
    }

    public static byte[] getContentType(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(CONTENT_TYPE));
    }

    public static short getMatcherProtection(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(MATCHER_PROTECTION));
    }

    public static short getTcDisplay(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(TC_DISPLAY));
    }

    public static int getUserVerification(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(USER_VERIFICATION));
    }

    public static String getSecondaryText() {
        return LogTextCodec.decode("");
    }

    public static byte[] getWrapKey(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(WRAP_KEY));
    }

    public static byte getMaxKeyHandles(Cursor cursor) {
        // As in getAuthenticatorIndex, only the first blob byte is returned as a signed Java byte
        // in the range -128 to 127. A stored count of 200 therefore reads back as -56 unless the
        // caller masks it with 255.
        return cursor.getBlob(cursor.getColumnIndex(MAX_KEY_HANDLES))[0];
    }
}
