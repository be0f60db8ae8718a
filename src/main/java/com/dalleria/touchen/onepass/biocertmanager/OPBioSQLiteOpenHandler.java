/*
 * Stores one row of key and certificate data per alias in a single SQLite table whose twelve TEXT
 * columns follow COLUMNS. Every public method opens the database, runs one statement and closes it
 * again, so no connection is held between calls. Readers treat both a missing value and the
 * literal text "null" as absent. Deletes with a null argument return 0 without touching the table.
 */
package com.dalleria.touchen.onepass.biocertmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 생체인증서 키 정보 DB (별칭 = 공개키 해시 = tokenSN 한 행).
 * 12 개 컬럼: 별칭, 값이 나중에 채워지는 7 개 컬럼 (처음엔 "null"), siteId, svcId, loginId, deviceId.
 */
public class OPBioSQLiteOpenHandler extends SQLiteOpenHelper {

    private static final String DB_NAME = "onepass_biocert.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "t_opbioinfo";

    private static final String COL_ALIAS = "alias";
    private static final String COL_ENCKEY = "enckey";
    private static final String COL_ALG = "alg";
    private static final String COL_PUBLICKEY = "publickey";
    private static final String COL_ULDATA = "uldata";
    private static final String COL_ENCPRIVKEY = "encprivkey";
    private static final String COL_CERTIFICATE = "certificate";
    private static final String COL_TOKENDATA = "tokendata";
    private static final String COL_SITEID = "siteid";
    private static final String COL_SVCID = "svcid";
    private static final String COL_LOGINID = "loginid";
    private static final String COL_DEVICEID = "deviceid";

    /**
     * This order fixes both the CREATE TABLE column order and the slot each insert argument fills,
     * so it must match the parameter order of insert.
     */
    private static final String[] COLUMNS = {COL_ALIAS, COL_ENCKEY, COL_ALG, COL_PUBLICKEY, COL_ULDATA,
            COL_ENCPRIVKEY, COL_CERTIFICATE, COL_TOKENDATA, COL_SITEID, COL_SVCID, COL_LOGINID, COL_DEVICEID};

    public OPBioSQLiteOpenHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds CREATE TABLE IF NOT EXISTS t_opbioinfo (alias TEXT, enckey TEXT, and so on,
        // PRIMARY KEY (alias)), which makes alias unique.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (");
        for (int i = 0; i < COLUMNS.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(COLUMNS[i]).append(" TEXT");
        }
        sql.append(", PRIMARY KEY (").append(COL_ALIAS).append("))");
        db.execSQL(sql.toString());
    }

    /**
     * Raising DB_VERSION leaves the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(String alias, String encKey, String alg, String publicKey, String ulData, String encPrivKey,
                       String certificate, String tokenData, String siteId, String svcId, String loginId, String deviceId) {
        String[] values = {alias, encKey, alg, publicKey, ulData, encPrivKey, certificate, tokenData, siteId, svcId, loginId, deviceId};
        ContentValues cv = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            cv.put(COLUMNS[i], values[i]);
        }
        SQLiteDatabase db = getWritableDatabase();
        // CONFLICT_REPLACE makes an insert with an existing alias replace that whole row; the
        // result is the row id, or -1 on failure.
        long row = db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return row;
    }

    /**
     * Rewrites only the five key columns of the row with this alias and returns how many rows
     * changed, 0 when the alias is absent.
     */
    public int update(String alias, String encKey, String alg, String publicKey, String ulData, String encPrivKey) {
        ContentValues cv = new ContentValues();
        cv.put(COL_ENCKEY, encKey);
        cv.put(COL_ALG, alg);
        cv.put(COL_PUBLICKEY, publicKey);
        cv.put(COL_ULDATA, ulData);
        cv.put(COL_ENCPRIVKEY, encPrivKey);
        return updateValues(alias, cv);
    }

    private int updateValues(String alias, ContentValues cv) {
        // A null alias updates nothing and returns 0 without opening the database.
        if (alias == null) {
            return 0;
        }
        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(TABLE, cv, COL_ALIAS + " = ?", new String[]{alias});
        db.close();
        return count;
    }

    public int delete(String alias) {
        return deleteWhere(COL_ALIAS + " = ?", new String[]{alias});
    }

    public int delete(String keyId, String user) {
        // Removes the row only when alias and loginid both match.
        return deleteWhere(COL_ALIAS + " = ? AND " + COL_LOGINID + " = ?", new String[]{keyId, user});
    }

    public int delete(String keyId, String alg, String publicKey, String ulData) {
        // Matches alias together with alg, publickey and uldata, so a row is removed only if all
        // four agree.
        return deleteWhere(COL_ALIAS + " = ? AND " + COL_ALG + " = ? AND " + COL_PUBLICKEY + " = ? AND " + COL_ULDATA + " = ?",
                new String[]{keyId, alg, publicKey, ulData});
    }

    public int deleteAll() {
        // A null where clause deletes every row, and the number of deleted rows is returned.
        return deleteWhere(null, null);
    }

    private int deleteWhere(String where, String[] args) {
        // Any null argument ends the call with 0 before the database is opened.
        if (args != null) {
            for (String arg : args) {
                if (arg == null) {
                    return 0;
                }
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete(TABLE, where, args);
        db.close();
        return count;
    }

    /** 별칭의 암호화 키 (없거나 "null" 이면 빈 문자열) */
    public String select(String alias) {
        // Unlike the other readers, this one returns an empty string rather than null when nothing
        // is found.
        String value = selectColumn(alias, COL_ENCKEY);
        return value == null ? "" : value;
    }

    /** 별칭의 인증서 (Base64URL DER), 없으면 null */
    public String getCertficate(String alias) {
        return selectColumn(alias, COL_CERTIFICATE);
    }

    /** 별칭의 암호화된 개인키, 없으면 null */
    public String getEncPrivaekey(String alias) {
        return selectColumn(alias, COL_ENCPRIVKEY);
    }

    private String selectColumn(String alias, String column) {
        if (alias == null) {
            return null;
        }
        String value = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{column}, COL_ALIAS + " = ?", new String[]{alias}, null, null, null);
        // alias is the primary key, so at most one row can match.
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        db.close();
        // Columns holding the text "null" as a placeholder read back as a real null.
        if ("null".equals(value)) {
            value = null;
        }
        return value;
    }

    /** 저장된 모든 인증서, 없으면 null */
    public String[] getAllCertificateList() {
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{COL_CERTIFICATE}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String cert = cursor.getString(0);
            if (cert != null && !"null".equals(cert)) {
                list.add(cert);
            }
        }
        cursor.close();
        db.close();
        // An empty table yields null rather than an empty array, so callers must check for null.
        return list.isEmpty() ? null : list.toArray(new String[0]);
    }
}
