/*
 * Keeps a history table of operations in SQLite, one timestamped row per operation, keyed by
 * server id and four further values. insert adds a row, isEnableSelect reports whether a matching
 * row exists, and udpateInfo trims the rows for one combination down to a given count. The three
 * transaction helpers wrap SQLite's begin, mark-successful and end calls with null and
 * in-transaction checks. Each data method opens its own database handle through the helper and
 * closes it on its normal path. setBusy is called with false before the work and true after it.
 */
package com.dalleria.common.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;

import com.dalleria.common.StringResolver;
import com.dalleria.common.context.struct.CertInfo;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ByteUtils;

/**
* <pre>
*    History DB Helper Class
* </pre>
*/
public class OPHistoryDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "";
    private static final String DATABASE_NAME = "";
    /**
     * Table and column names used to build the schema and every query: timeColumn holds the insert
     * time, keyColumn the server id, and column1 to column4 hold ucNidcn, op_type, op_info and
     * obj_index in that order.
     */
    private String tableName  = "";
    private String timeColumn = "";
    private String keyColumn  = "";
    private String column1    = "";
    private String column2    = "";
    private String column3    = "";
    private String column4    = "";
    private String extraColumn = "";

    /************** Error Code ***************/
    public static int ERR_NIDCN_ENCODE_FAIL  = -1;
    /**
     * insert returns these negative codes instead of a row id; -1 is also what
     * SQLiteDatabase.insert returns when the row cannot be added.
     */
    public static int ERR_INVALID_PARAM      = -2;


    /**
     * Passed to the superclass, which calls onUpgrade when a stored database has a lower version.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * The database file is not opened here; getWritableDatabase or getReadableDatabase opens it on
     * first use.
     */
    public OPHistoryDBHelper(Context context) {
        super(context,DATABASE_NAME, null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; builds the CREATE statement from
        // the name fields above.
        OnePassLogger.d(TAG,StringResolver.decode(""),CertInfo.decode(""));
        String createTableQuery =
        StringResolver.decode("")
        +tableName+CertInfo.decode("")+timeColumn+StringResolver.decode("")+keyColumn+CertInfo.decode("")+column1+StringResolver.decode("")+column2+
        CertInfo.decode("")+column3+StringResolver.decode("")+column4+CertInfo.decode("")+extraColumn
        +StringResolver.decode("");
        db.execSQL(createTableQuery);
        OnePassLogger.d(TAG,CertInfo.decode(""),StringResolver.decode(""));
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the old and new versions, so an existing table and its rows are kept as they
        // are.
        OnePassLogger.d(TAG,CertInfo.decode(""),StringResolver.decode(""));
        OnePassLogger.i(TAG,CertInfo.decode(""),StringResolver.decode("")+oldVersion+CertInfo.decode("")+newVersion);

        OnePassLogger.d(TAG,StringResolver.decode(""),CertInfo.decode(""));
    }

    private synchronized void setBusy(boolean b) {
        // Only logs; the flag b is not read.
        OnePassLogger.d(TAG,StringResolver.decode(""),CertInfo.decode(""));
        OnePassLogger.d(TAG,StringResolver.decode(""),CertInfo.decode(""));
    }

    //get current time
    private long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Starts a transaction only if none is open on this handle, so a second call inside an open
     * transaction adds no nesting level; the listener callbacks do nothing.
     */
    public void beginTransaction(SQLiteDatabase database) {
        OnePassLogger.d(TAG,StringResolver.decode(""),CertInfo.decode(""));
        if(database == null){
            OnePassLogger.e(TAG,StringResolver.decode(""),CertInfo.decode(""));
            return;
        }

        OnePassLogger.i(TAG,StringResolver.decode(""),CertInfo.decode("")+database.inTransaction());
        if(!database.inTransaction()){
            database.beginTransactionWithListenerNonExclusive(new SQLiteTransactionListener() {
                @Override
                public void onBegin() {

                }
                @Override
                public void onCommit() {

                }

                @Override
                public void onRollback() {

                }
            });
        }
        OnePassLogger.d(TAG,StringResolver.decode(""),CertInfo.decode(""));
    }
    public void setTransactionSuccessful(SQLiteDatabase database) {
        // Without this mark, endTransaction rolls the work back instead of committing it.
        OnePassLogger.d(TAG,StringResolver.decode(""),CertInfo.decode(""));
        if(database == null){
            OnePassLogger.e(TAG,StringResolver.decode(""),CertInfo.decode(""));
            return;
        }

        OnePassLogger.i(TAG,StringResolver.decode(""),CertInfo.decode("")+database.inTransaction());
        if(database.inTransaction()){
            database.setTransactionSuccessful();
        }

        OnePassLogger.d(TAG,StringResolver.decode(""),CertInfo.decode(""));
    }

    public void endTransaction(SQLiteDatabase database) {
        // Commits if the transaction was marked successful and rolls back otherwise; does nothing
        // when no transaction is open.
        OnePassLogger.d(TAG,CertInfo.decode(""),StringResolver.decode(""));
        if(database == null){
            OnePassLogger.e(TAG,CertInfo.decode(""),StringResolver.decode(""));
            return;
        }
        OnePassLogger.i(TAG,CertInfo.decode(""),StringResolver.decode("")+database.inTransaction());
        if(database.inTransaction()){
            database.endTransaction();
        }
        OnePassLogger.d(TAG,CertInfo.decode(""),StringResolver.decode(""));
    }

    /**
     * Returns the new row id, ERR_INVALID_PARAM when any argument is null or empty, or 0 when an
     * exception is thrown inside the try; for example, an empty op_type returns -2 without opening
     * the database.
     */
    public long insert(String serverId,String ucNidcn, String op_type, String op_info,String obj_index){
        OnePassLogger.d(TAG, CertInfo.decode(""),StringResolver.decode(""));

        if( ByteUtils.isEmptyString(ucNidcn) || ByteUtils.isEmptyString(op_type) || ByteUtils.isEmptyString(op_info) ||
                ByteUtils.isEmptyString(serverId)){
            OnePassLogger.e(TAG, CertInfo.decode(""),StringResolver.decode(""));
            OnePassLogger.d(TAG, CertInfo.decode(""),StringResolver.decode(""));
            return ERR_INVALID_PARAM;
        }

        if(ByteUtils.isEmptyString(obj_index)){
            OnePassLogger.e(TAG, CertInfo.decode(""),StringResolver.decode(""));
            OnePassLogger.d(TAG, CertInfo.decode(""),StringResolver.decode(""));
            return ERR_INVALID_PARAM;
        }


        long rowId = 0;

        // getWritableDatabase sits outside the try, so an exception from opening the database
        // reaches the caller.
        setBusy(false);

        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cRow = new ContentValues();
            // Milliseconds since the epoch; udpateInfo later orders and deletes rows by this
            // value.
            long t = currentTime();
            OnePassLogger.i(TAG, CertInfo.decode(""),StringResolver.decode("")+t);
            cRow.put(timeColumn, t);
            cRow.put(column1, ucNidcn);
            cRow.put(column2, op_type);
            cRow.put(column3, op_info);
            cRow.put(keyColumn, serverId);
            cRow.put(column4, obj_index);

            // The transaction covers only the insert; setTransactionSuccessful runs only if the
            // insert does not throw.
            beginTransaction(db);
            rowId = db.insert(tableName, null, cRow);
            OnePassLogger.i(TAG, CertInfo.decode(""),StringResolver.decode("")+rowId);

            setTransactionSuccessful(db);
            cRow.clear();
        } catch (Exception e) {
            OnePassLogger.e(TAG, CertInfo.decode(""),StringResolver.decode("")+e.getMessage());
        }finally{
            // If an exception skipped setTransactionSuccessful, ending the transaction here rolls
            // the insert back.
            endTransaction(db);
            db.close();
        }
        setBusy(true);
        OnePassLogger.d(TAG, CertInfo.decode(""),StringResolver.decode(""));

        return rowId;
    }
    /**
     * Returns true when at least one row matches all five values; unlike insert, obj_index is not
     * checked for emptiness.
     */
    public boolean isEnableSelect(String serverId, String ucNidcn, String op_type, String op_info, String obj_index) {
        OnePassLogger.d(TAG, CertInfo.decode(""),StringResolver.decode(""));
        if(ByteUtils.isEmptyString(ucNidcn) || ByteUtils.isEmptyString(op_type) || ByteUtils.isEmptyString(op_info) || ByteUtils.isEmptyString(serverId)){
            OnePassLogger.e(TAG, CertInfo.decode(""),StringResolver.decode(""));
            OnePassLogger.d(TAG, CertInfo.decode(""),StringResolver.decode(""));
            return false;
        }

        setBusy(false);
        boolean ret = false;
        SQLiteDatabase db = getReadableDatabase();
        // The argument values are joined straight into the SQL text, and rawQuery gets no bound
        // arguments.
        String query = CertInfo.decode("") + column4 +
                StringResolver.decode("") + tableName +
                CertInfo.decode("") + keyColumn + StringResolver.decode("") + serverId +
                CertInfo.decode("") + column1 + StringResolver.decode("") + ucNidcn +
                CertInfo.decode("") + column2 + StringResolver.decode("") + op_type +
                CertInfo.decode("") + column3 + StringResolver.decode("") + op_info +
                CertInfo.decode("") + column4 +StringResolver.decode("")+obj_index+CertInfo.decode("");
        Cursor c = db.rawQuery(query, null);
        // A null cursor is treated the same as no match, so the method returns false.
        if( c != null){
            if( c.getCount() > 0 ){
                ret = true;
            }
            c.close();
        }

        db.close();
        setBusy(true);
        OnePassLogger.d(TAG, StringResolver.decode(""),CertInfo.decode(""));
        return ret;
    }


    /**
     * Keeps the first logCount rows, in the order set by the timeColumn sort, for one server id
     * and value combination, and deletes the rest. For example, with 7 matching rows and logCount
     * 5, the sixth and seventh rows are deleted.
     */
    public void udpateInfo(String serverId, String ucNidcn, String op_type, String op_info, int logCount){
        OnePassLogger.d(TAG, StringResolver.decode(""),CertInfo.decode(""));
        OnePassLogger.i(TAG, StringResolver.decode(""),CertInfo.decode("")+logCount);

        if( ByteUtils.isEmptyString(ucNidcn) || ByteUtils.isEmptyString(op_type) || ByteUtils.isEmptyString(op_info) || ByteUtils.isEmptyString(serverId)){
            OnePassLogger.e(TAG, StringResolver.decode(""),CertInfo.decode(""));
            OnePassLogger.d(TAG, StringResolver.decode(""),CertInfo.decode(""));
            return;
        }
        setBusy(false);
        String selection = keyColumn + StringResolver.decode("") + serverId +
                CertInfo.decode("") + column1 + StringResolver.decode("") + ucNidcn +
                CertInfo.decode("") + column2 + StringResolver.decode("") + op_type +
                CertInfo.decode("") + column3 + StringResolver.decode("") + op_info +
                CertInfo.decode("");

        String order = timeColumn +StringResolver.decode("");
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(tableName, null, selection, null, null, null, order);
        if(c == null){
            OnePassLogger.w(TAG, CertInfo.decode(""),StringResolver.decode(""));
            OnePassLogger.d(TAG, CertInfo.decode(""),StringResolver.decode(""));
            return;
        }

        // With logCount 0 or less, every matching row falls past the limit and is deleted.
        int preMaxCount = c.getCount();
        // Nothing needs trimming, so the handle is closed before any transaction is started.
        if( preMaxCount <= logCount){
            c.close();
            db.close();
            return;
        }
        try{
            beginTransaction(db);
            // Throws IllegalArgumentException if the column is absent; the catch below logs it.
            int columnIndex = c.getColumnIndexOrThrow(timeColumn);
            int i = 1;
            // rows are ordered by time; everything past logCount is deleted
            while (c.moveToNext()) {
                OnePassLogger.i(TAG, CertInfo.decode(""),StringResolver.decode("")+c.getLong(columnIndex));
                // i starts at 1 and is compared before it is increased, so row number logCount+1
                // is the first one deleted.
                if(i++ > logCount){
                    long time = c.getLong(columnIndex);
                    // The delete matches the same four values plus this row's timestamp, so rows
                    // that share the same millisecond are removed together.
                    String whereClause =  keyColumn +CertInfo.decode("") + serverId+
                            StringResolver.decode("") + column1 +CertInfo.decode("") + ucNidcn +
                            StringResolver.decode("") + column2 +CertInfo.decode("") + op_type +
                            StringResolver.decode("") + column3 +CertInfo.decode("") + op_info+
                            StringResolver.decode("")+timeColumn+CertInfo.decode("")+time+StringResolver.decode("");
                    db.delete(tableName, whereClause, null);
                }
            }
        }catch(Exception e) {
            OnePassLogger.e(TAG,CertInfo.decode(""),StringResolver.decode("")+e.toString());
        }finally{
            c.close();
            // The transaction is marked successful even after an exception, so deletes made before
            // the failure are committed.
            setTransactionSuccessful(db);
            endTransaction(db);
            db.close();
        }
        setBusy(true);
        OnePassLogger.d(TAG, CertInfo.decode(""),StringResolver.decode(""));
    }
}
