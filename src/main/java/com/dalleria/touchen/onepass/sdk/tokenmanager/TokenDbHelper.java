/*
 * Keeps token records in one SQLite table, using a helper that the Android framework opens lazily:
 * onCreate builds the table the first time a readable or writable database is requested. Methods
 * that take arguments check them first. When a required string is null or empty they return
 * failureCode, or an empty string for the lookup, without touching the database. Otherwise each
 * opens the database, runs one statement and closes it before returning. SQL text and column names
 * come from string-producing calls joined around tableName, while caller values are always passed
 * as bind arguments or ContentValues.
 */
package com.dalleria.touchen.onepass.sdk.tokenmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priretec.fido.uaf.metadata.CodeAccuracyDescriptor;
import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.dalleria.common.logger.OnePassLogger;

/**
 * DB 관련 기능
 */
public class TokenDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "OPSQLiteOpenHandler";
    private static final String DB_NAME = "onepass_token.db";
    private static final int DB_VERSION = 1;
    /**
     * Sentinel returned by insertRecord, updateValue and deleteByKey when an argument is rejected;
     * it is static and not final, so one value is shared by all instances.
     */
    public static int failureCode = 6028;
    /**
     * The single table that every statement here targets; onCreate builds its schema around this
     * name.
     */
    private String tableName = "t_opinfo";

    /**
     * 생성자. (DB setting)
     *
     * @param context Context
     */
    public TokenDbHelper(Context context) {
        // Uses the fixed file name and version 1 with the default cursor factory; the file is not
        // opened until getReadableDatabase or getWritableDatabase is first called.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * DB 생성자.
     *
     * @param context     Context
     * @param dbName      DB명
     * @param factory     cursor factory
     * @param dbVersion   DB버전
     */
    public TokenDbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion) {
        // Lets a caller choose the file name and version; apart from the logging below it behaves
        // like the default constructor.
        super(context, dbName, factory, dbVersion);

        OnePassLogger.d(TAG, "OPSQLiteOpenHandler", CodeAccuracyDescriptor.d(""));
        OnePassLogger.i(TAG, "OPSQLiteOpenHandler", String.format("%s%s", MetadataTOCJwt.d(""), dbName));
        OnePassLogger.i(TAG, "OPSQLiteOpenHandler", String.format("%s%s", CodeAccuracyDescriptor.d(""), dbVersion));
        OnePassLogger.d(TAG, "OPSQLiteOpenHandler", MetadataTOCJwt.d(""));
    }

    /**
     * DB를 생성(테이블 생성)
     *
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));

        // Runs only when the database file does not yet exist, during the first
        // getReadableDatabase or getWritableDatabase call; the statement is assembled as prefix,
        // then tableName, then suffix.
        String createSql = String.format("%s%s%s", CodeAccuracyDescriptor.d(""), tableName, MetadataTOCJwt.d(""));
        db.execSQL(createSql);

        OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
    }

    /**
     * 테이블 스키마 업데이트
     * @param sqLiteDatabase SQLiteDatabase
     * @param oldVersion old version
     * @param newVersion new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * DB Select
     *
     * @param key 키값
     *
     * @return Value
     */
    public String queryValue(String key) {

        OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
        OnePassLogger.i(TAG, CodeAccuracyDescriptor.d(""), String.format("%s%s", MetadataTOCJwt.d(""), key));

        // Stays empty when no row matches, so a missing key and a stored empty value both yield
        // "".
        String result = "";
        // A null or empty key returns "" without opening the database.
        if (key != null && (!key.equals(""))) {
            SQLiteDatabase db = this.getReadableDatabase();

            String queryStr = String.format("%s%s%s", CodeAccuracyDescriptor.d(""), tableName, MetadataTOCJwt.d(""));
            // The key is bound as a selection argument rather than spliced into the SQL text.
            String[] params = {key};

            Cursor cursor = db.rawQuery(queryStr, params);

            if (cursor == null) {
                OnePassLogger.w(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
                OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
                return "";
            }

            // Walks every matching row and keeps the first column of the last one, so with
            // duplicate keys the last row the cursor returns wins.
            while (cursor.moveToNext()) {
                result = cursor.getString(0);
            }

            // Cursor and database are both closed after a lookup that reached the query, so the
            // next call reopens the database through the helper.
            cursor.close();
            db.close();

            // A stored literal string "null" is reported as empty; for example, a row holding
            // "null" gives "".
            if("null".equals(result)) {
                result = "";
            }

            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return result;
        } else {
            OnePassLogger.w(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return "";
        }
    }

    /**
     * DB Insert
     *
     * @param id           id
     * @param uafMessage   uaf Message
     * @param uafAssertion uaf Assertion
     * @param tokenData    token Data
     *
     * @return 성공(Row index), 실패(Failure_code)
     */
    public long insertRecord(String id, String uafMessage, String uafAssertion, String tokenData,
                             String transactionConfirmationDisplayPng, String transactionText) {
        OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));

        // The six arguments are checked in order, and the first null or empty one ends the call
        // with failureCode before any database access; for example, a blank transactionText with
        // everything else set still returns 6028.
        if (id == null || id.equals("")) {
            OnePassLogger.e(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return failureCode;
        }

        if (uafMessage == null || uafMessage.equals("")) {
            OnePassLogger.e(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return failureCode;
        }

        if (uafAssertion == null || uafAssertion.equals("")) {
            OnePassLogger.e(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return failureCode;
        }

        if (tokenData == null || tokenData.equals("")) {
            OnePassLogger.e(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return failureCode;
        }

        if (transactionConfirmationDisplayPng == null || transactionConfirmationDisplayPng.equals("")) {
            OnePassLogger.e(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return failureCode;
        }

        if (transactionText == null || transactionText.equals("")) {
            OnePassLogger.e(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return failureCode;
        }

        OnePassLogger.i(TAG, CodeAccuracyDescriptor.d(""), String.format("%s%s", MetadataTOCJwt.d(""), id));
        OnePassLogger.i(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
        OnePassLogger.i(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
        OnePassLogger.i(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
        OnePassLogger.i(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
        OnePassLogger.i(TAG, CodeAccuracyDescriptor.d(""), String.format("%s%s", MetadataTOCJwt.d(""), transactionText));

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Each value is stored under the column name produced by the call on its line, pairing
        // names with arguments in parameter order.
        values.put(CodeAccuracyDescriptor.d(""), id);
        values.put(MetadataTOCJwt.d(""), uafMessage);
        values.put(CodeAccuracyDescriptor.d(""), uafAssertion);
        values.put(MetadataTOCJwt.d(""), tokenData);
        values.put(CodeAccuracyDescriptor.d(""), transactionConfirmationDisplayPng);
        values.put(MetadataTOCJwt.d(""), transactionText);

        // SQLiteDatabase.insert returns the new row ID or -1 on failure, so callers see a row ID,
        // -1, or failureCode.
        long insertIndex = db.insert(tableName, null, values);

        values.clear();
        // The database is closed after every insert; the helper reopens it on the next call.
        db.close();

        OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
        return insertIndex;
    }

    /**
     * DB Update
     *
     * @param id id
     * @param uafMessage  uafMessage
     *
     * @return update 건수
     */
    public int updateValue(String id, String uafMessage) {

        OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));

        // id is checked before uafMessage; if either is null or empty the call returns failureCode
        // without opening the database.
        if (id == null || id.equals("")) {
            OnePassLogger.e(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return failureCode;
        }

        OnePassLogger.i(TAG, CodeAccuracyDescriptor.d(""), String.format("%s%s", MetadataTOCJwt.d(""), id));

        if (uafMessage == null || uafMessage.equals("")) {
            OnePassLogger.e(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return failureCode;
        }

        OnePassLogger.i(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only this one column is written; the row's other stored fields are left as they were.
        values.put(CodeAccuracyDescriptor.d(""), uafMessage);

        // The where clause comes from the string call, with id as its bound argument; the result
        // is the number of rows changed, 0 when no row has that id.
        int updateIndex = db.update(tableName, values, MetadataTOCJwt.d(""), new String[] {id} );

        values.clear();
        db.close();

        OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
        return updateIndex;
    }

    /**
     * DB Delete by Key
     *
     * @param id KEY값
     *
     * @return delete 건수
     */
    public int deleteByKey(String id) {
        OnePassLogger.d(TAG, MetadataTOCJwt.d(""), CodeAccuracyDescriptor.d(""));
        OnePassLogger.i(TAG, MetadataTOCJwt.d(""), String.format("%s%s", CodeAccuracyDescriptor.d(""), id));
        // A null or empty id skips the database and returns failureCode.
        if (id != null && (!id.equals(""))) {
            SQLiteDatabase db = this.getWritableDatabase();
            String[] params = {id};
            // Returns how many rows matched the bound id, so 0 means nothing was stored under it.
            int deleteIndex = db.delete(tableName, MetadataTOCJwt.d(""), params);
            db.close();
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return deleteIndex;
        } else {
            OnePassLogger.e(TAG, MetadataTOCJwt.d(""), CodeAccuracyDescriptor.d(""));
            OnePassLogger.d(TAG, MetadataTOCJwt.d(""), CodeAccuracyDescriptor.d(""));
            return failureCode;
        }
    }

    /**
     * 모든 data 삭제
     *
     * @return 삭제된 data 건수
     */
    public int deleteAll() {
        OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));

        SQLiteDatabase db = this.getWritableDatabase();
        // When no database object is returned, 0 is reported, the same result as clearing an
        // already empty table.
        if (db == null) {
            OnePassLogger.w(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
            return 0;
        }

        // A null where clause makes SQLiteDatabase.delete remove every row and return the count
        // removed.
        int deleteIndex = db.delete(tableName, null, null);

        db.close();

        OnePassLogger.d(TAG, CodeAccuracyDescriptor.d(""), MetadataTOCJwt.d(""));
        return deleteIndex;
    }

}
