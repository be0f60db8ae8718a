/*
 * Names the columns of a certificate table and reads them from an Android Cursor row. The aaid and
 * cert columns come back as blobs and seq as an int, and each reader looks up its column index by
 * name on every call.
 */
package com.dalleria.oms.auth.storage2;

import android.database.Cursor;

public class CertificateColumns {
    public static final String AAID = "aaid";
    public static final String CERT = "cert";
    /**
     * Table name, not a column.
     */
    public static final String CERT_TABLE = "certtble";
    public static final String SEQ = "seq";

    public static byte[] getAaid(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex("aaid"));
    }

    public static byte[] getCert(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex("cert"));
    }

    public static String getPrimaryText() {
        // Reads no column; the text comes entirely from KeyInfoColumns.decodeString.
        return KeyInfoColumns.decodeString("");
    }

    public static String getSecondaryText() {
        return SessionData.decodeString("");
    }

    public static int getSeq(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("seq"));
    }
}
