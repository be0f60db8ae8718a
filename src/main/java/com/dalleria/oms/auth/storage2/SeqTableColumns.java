/*
 * Names the columns of a sequence table and reads one row from a cursor: an int sequence number, a
 * byte-array id and three short values. Each getter resolves its column index by name on every
 * call, so the cursor must be positioned on a row first. The label helpers only pull text from
 * decoder classes.
 */
package com.dalleria.oms.auth.storage2;

import android.database.Cursor;

import com.dalleria.oms.auth.utility.crypto.CryptoStringDecoder;
import com.dalleria.oms.auth.utility.crypto.TlvParser;

public class SeqTableColumns {
    public static final String AAID = "aaid";
    public static final String PALLETTE_TABLE = "pallettetbl";
    public static final String SEQ = "seq";
    public static final String FIRST_VALUE_COLUMN = "";
    public static final String SECOND_VALUE_COLUMN = "";
    public static final String THIRD_VALUE_COLUMN = "";

    /**
     * Reads the sequence number as an int from the current row.
     */
    public static int getSeq(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(SEQ));
    }

    public static byte[] getAaid(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(AAID));
    }

    public static String getTlvLabel() {
        return TlvParser.xorDecode("");
    }

    public static short getThirdValue(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(THIRD_VALUE_COLUMN));
    }

    public static short getSecondValue(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(SECOND_VALUE_COLUMN));
    }

    public static short getFirstValue(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(FIRST_VALUE_COLUMN));
    }

    /**
     * Reads no cursor data and only returns text from CryptoStringDecoder.
     */
    public static String getCryptoLabel() {
        return CryptoStringDecoder.decode("");
    }
}
