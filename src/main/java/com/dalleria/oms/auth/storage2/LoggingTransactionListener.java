/*
 * Writes an info log line at each stage of a SQLite transaction: begin, commit and rollback.
 * SQLite calls these hooks itself once the listener is passed in when a transaction starts, so no
 * caller invokes them directly.
 */
package com.dalleria.oms.auth.storage2;

import android.database.sqlite.SQLiteTransactionListener;

import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.FieldSeparators;
import com.dalleria.oms.asm.store.LogStringDecoder;

class LoggingTransactionListener implements SQLiteTransactionListener {
    final AuthDatabase database;

    LoggingTransactionListener(AuthDatabase authDatabase) {
        this.database = authDatabase;
    }

    public void onBegin() {
        OnePassLogger.i("", LogStringDecoder.decode(""), FieldSeparators.decode(""));
    }

    public void onCommit() {
        OnePassLogger.i("", LogStringDecoder.decode(""), FieldSeparators.decode(""));
    }

    public void onRollback() {
        OnePassLogger.i("", LogStringDecoder.decode(""), FieldSeparators.decode(""));
    }
}
