/*
 * Names the columns of one key table and reads their values from a cursor row. Static helpers
 * fetch label text from other decoders. Each cursor getter looks up its column index by name on
 * every call, so the cursor must already be positioned on a row.
 */
package com.dalleria.oms.auth.storage2;

import android.database.Cursor;

import com.dalleria.oms.asm.storage.SdReadWriter;
import com.dalleria.oms.auth.utility.crypto.TlvParser3;

public class KeyInfoColumns {
    public static final String AAID = "aaid";
    public static final String KEY_ID = "keyid";
    public static final String KEY_INFO_TABLE = "keyinfotbl";
    public static final String KH_ACCESS_TOKEN = "khaccesstoken";
    public static final String SIGN_COUNTER = "signcounter";

    public static String getTlvLabel() {
        return TlvParser3.xorReverse("");
    }

    /**
     * Removes an alternating XOR mask, working from the last character backwards. The last
     * character is XORed with 0x12, the one before it with 0x24, and the pattern repeats. For a
     * three-character input, indexes 2 and 0 use 0x12 and index 1 uses 0x24. The index is checked
     * before each write, so an odd length stops cleanly inside the array. A null input throws at
     * str.length().
     */
    public static String decodeString(String str) {
        char[] characters = new char[str.length()];

        int i = characters.length - 1;
        int j;

        while (true) {

            if (i <= -1) break;
            characters[i] = (char) (str.charAt(i) ^ 0x12);
            j = i - 1;
            if (j <= -1) break;
            characters[j] = (char) (str.charAt(j) ^ 0x24);
            i = j - 1;
        }

        return new String(characters);
    }

    public static byte[] getKhAccessToken(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(KH_ACCESS_TOKEN));
    }

    public static byte[] getKeyId(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(KEY_ID));
    }

    public static String getStorageLabel() {
        return SdReadWriter.decodeString("");
    }

    public static byte[] getAaid(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(AAID));
    }

    /**
     * Returns the stored counter through Cursor.getInt, with no further conversion.
     */
    public static int getSignCounter(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(SIGN_COUNTER));
    }

    /**
     * Passes its argument straight to decodeString, so it uses the same 0x12/0x24 masks.
     */
    public static String decode(String s) {
        return decodeString(s);
    }
}
