/*
 * Passcodes never reach the table as raw bytes: encode turns them into a one-line Base64 string,
 * and both the lookup and the insert pass that string to OPHistoryDBHelper, so equal bytes always
 * give equal text. A null passcode is neither checked nor stored. The server, site, opInfo and
 * user values go to every database call together with the encoded passcode.
 */
package com.dalleria.common.history;

import android.content.Context;
import android.util.Base64;

/**
 * The history of a user's earlier passcodes, kept in OPHistoryDBHelper's table,
 * so that a new PIN can be refused when it was used recently.
 */
public class OPHistoryManager {

    private final OPHistoryDBHelper dbHelper;

    public OPHistoryManager(Context context) {
        this.dbHelper = new OPHistoryDBHelper(context);
    }

    /** Whether this passcode is among the ones kept for this server, site, kind and user. */
    public boolean isEnableReUsePassCode(String serverId, String siteId, String opInfo, String userId, byte[] passCode) {
        if (passCode == null) {
            return false;
        }
        return dbHelper.isEnableSelect(serverId, siteId, opInfo, userId, encode(passCode));
    }

    /** Adds the passcode to the history and keeps only the latest keepCount of them. */
    public void updatePasscode(String serverId, String siteId, String opInfo, String userId, byte[] passCode, int keepCount) {
        if (passCode == null) {
            return;
        }
        // A negative insert result stops here, before udpateInfo runs, so a failed insert never
        // trims the history.
        if (dbHelper.insert(serverId, siteId, opInfo, userId, encode(passCode)) < 0) {
            return;
        }
        dbHelper.udpateInfo(serverId, siteId, opInfo, userId, keepCount);
    }

    private static String encode(byte[] passCode) {
        return Base64.encodeToString(passCode, Base64.NO_WRAP);
    }
}
