/*
 * Names the columns of a config table that holds token, passcode and user-verification data, and
 * reads those values from a cursor row. Each getter looks up its column by name on every call and
 * reads it as a blob, int or long, so the cursor must already be on a row. Two helpers return the
 * fixed ints 1 and 0, and two others fetch label text from decoder classes.
 */
package com.dalleria.oms.auth.storage2;

import android.database.Cursor;

import com.priretec.fido.sw.asm.api.ASMAccessDlgSDKHelper;
import com.dalleria.oms.asm.store.TableStringDecoder;

public class TokenColumns {
    public static final String AAID = "aaid";
    public static final String CONFIG_TABLE = "configtble";
    public static final String PASSCODE = "passcode";
    public static final String TOKEN_CREATION_TIME = "tokencreationtime";
    public static final String TOKEN_LIFETIME = "tokenlifetime";
    public static final String TOKEN_VALUE = "tokenvalue";
    public static final String USER_VERIFY = "userverify";

    public static int oneValue() {
        return 1;
    }

    public static int zeroValue() {
        return 0;
    }

    public static String getTableLabel() {
        return TableStringDecoder.decode("");
    }

    public static String getAsmLabel() {
        return ASMAccessDlgSDKHelper.decode("");
    }

    /**
     * Reads the token value as a blob, with no length check or conversion.
     */
    public static byte[] getTokenValue(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(TOKEN_VALUE));
    }

    public static int getTokenLifetime(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(TOKEN_LIFETIME));
    }

    public static byte[] getPasscode(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(PASSCODE));
    }

    /**
     * Reads the creation time as a long, so a 64-bit stored time keeps its full range, unlike the
     * int lifetime read above.
     */
    public static long getTokenCreationTime(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(TOKEN_CREATION_TIME));
    }

    public static byte[] getAaid(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(AAID));
    }

    /**
     * Returns the stored int unchanged; nothing here maps it to a boolean.
     */
    public static int getUserVerify(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(USER_VERIFY));
    }
}
