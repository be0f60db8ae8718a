/*
 * Keeps PIN material in one SQLite table keyed by key ID, with a plain PIN column and a
 * certificate PIN plus salt pair. Every write goes through put, which updates an existing row or
 * inserts one, so the two kinds of PIN can share a row without overwriting each other. The delete
 * methods null out their columns rather than removing rows. Reads go through column, which returns
 * the first matching row's blob or null.
 */
package com.dalleria.oms.asm.api.dialog.ui.pin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The PIN store, one row per key ID: the PIN's pass code, and for the certificate PIN its
 * encrypted hash and encrypted salt.
 */
public class PinDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "asmpin.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PIN_TBL = "pintbl";
    private static final String COL_KEY_ID = "keyid";
    private static final String COL_PIN = "pin";
    private static final String COL_CERT_PIN = "certpin";
    private static final String COL_CERT_SALT = "certsalt";

    public PinDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key ID is the primary key, so there is at most one row per key and an update can
        // touch at most one row.
        db.execSQL("CREATE TABLE " + PIN_TBL + " (" + COL_KEY_ID + " TEXT PRIMARY KEY, "
                + COL_PIN + " BLOB, " + COL_CERT_PIN + " BLOB, " + COL_CERT_SALT + " BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null for a null key ID, a missing row, or a SQL NULL in the column. The cursor
     * closes on every path through try-with-resources.
     */
    private byte[] column(String keyId, String column) {
        if (keyId == null) {
            return null;
        }
        try (Cursor c = getReadableDatabase().query(PIN_TBL, new String[]{column}, COL_KEY_ID + " = ?",
                new String[]{keyId}, null, null, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    /**
     * Updates first and inserts only when no row changed. An update writes only the columns in v,
     * so storing the certificate PIN keeps an existing plain PIN, and a new row leaves the columns
     * not in v as NULL. The key ID is added to v only for the insert, which mutates the caller's
     * ContentValues. The result is false for a null key ID or when insert returns -1.
     */
    private boolean put(String keyId, ContentValues v) {
        if (keyId == null) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(PIN_TBL, v, COL_KEY_ID + " = ?", new String[]{keyId}) == 1) {
            return true;
        }
        v.put(COL_KEY_ID, keyId);
        return db.insert(PIN_TBL, null, v) != -1;
    }

    public byte[] select(String keyId) {
        return column(keyId, COL_PIN);
    }

    public byte[] selectCertificatePin(String keyId) {
        return column(keyId, COL_CERT_PIN);
    }

    public PinDBData getData(String keyId) {
        // Runs two separate queries, salt first then hash. Unknown or null key IDs give a
        // PinDBData with both fields null rather than a null object.
        return new PinDBData(column(keyId, COL_CERT_SALT), column(keyId, COL_CERT_PIN));
    }

    public boolean insert(String keyId, byte[] pin) {
        ContentValues v = new ContentValues();
        v.put(COL_PIN, pin);
        return put(keyId, v);
    }

    /**
     * Stores the hash and salt together so they always come from the same write.
     */
    public boolean insert(String keyId, byte[] certificatePin, byte[] certificateSalt) {
        ContentValues v = new ContentValues();
        v.put(COL_CERT_PIN, certificatePin);
        v.put(COL_CERT_SALT, certificateSalt);
        return put(keyId, v);
    }

    /**
     * Clears only the plain PIN column and keeps the row and any certificate PIN. Returns false
     * when the key ID is null or no row exists; the null check runs before the database is opened.
     */
    public boolean delete(String keyId) {
        ContentValues v = new ContentValues();
        v.putNull(COL_PIN);
        return keyId != null && getWritableDatabase().update(PIN_TBL, v, COL_KEY_ID + " = ?", new String[]{keyId}) == 1;
    }

    /**
     * Clears the hash and salt in one update so neither is left without the other, and leaves the
     * plain PIN as it is.
     */
    public boolean deleteCertificatePin(String keyId) {
        ContentValues v = new ContentValues();
        v.putNull(COL_CERT_PIN);
        v.putNull(COL_CERT_SALT);
        return keyId != null && getWritableDatabase().update(PIN_TBL, v, COL_KEY_ID + " = ?", new String[]{keyId}) == 1;
    }
}
