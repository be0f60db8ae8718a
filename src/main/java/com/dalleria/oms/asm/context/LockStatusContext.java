/*
 * Models a local-authentication lock state: a limit target, fail type, allowed and current fail
 * counts, lock status, lock date and lock time. It is parsed from JSON, written to JSON, and
 * copied into an Android Bundle under the PROTOCOL_ keys. Every int field except limitTarget
 * starts at -1, and the two time fields start at "0", so an unset instance exports those values
 * rather than nulls. A static decodeString, with decode and D as aliases, applies a pairwise
 * character XOR.
 */
package com.dalleria.oms.asm.context;

import android.os.Bundle;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class LockStatusContext {
    /**
     * These constants are the Bundle keys written by toBundle, so a reader of that Bundle must
     * look up exactly these strings.
     */
    public static final String PROTOCOL_LIMITTARGET = "limitTarget";
    public static final String PROTOCOL_LOCALFAILTYPE = "localFailType";
    public static final String PROTOCOL_LOCALFAILALLOWCNT = "localFailAllowCnt";
    public static final String PROTOCOL_LOCALFAILCNT = "localFailCnt";
    public static final String PROTOCOL_LOCKSTATUS = "lockStatus";
    public static final String PROTOCOL_LOCKDT = "lockDt";
    public static final String PROTOCOL_LOCALFAILLOCKTIME = "localFailLockTime";

    /**
     * Unlike the other ints it has no initializer, so it defaults to 0 rather than -1.
     */
    private int limitTarget;
    private int localFailType = -1;
    private int localFailAllowCnt = -1;
    private int localFailCnt = -1;
    private int lockStatus = -1;
    private String lockDt = "0";
    private String localFailLockTime = "0";

    public LockStatusContext() {
        super();
    }

    /**
     * Gson builds the object through the no-arg constructor, so keys absent from the JSON keep the
     * -1 and "0" defaults.
     */
    public static LockStatusContext fromJSON(String strJson) {
        return GsonHolder.GSON.fromJson(strJson, LockStatusContext.class);
    }

    public int getLimitTarget() {
        return this.limitTarget;
    }

    public int getLocalFailAllowCnt() {
        return this.localFailAllowCnt;
    }

    public int getLocalFailCnt() {
        return this.localFailCnt;
    }

    public String getLocalFailLockTime() {
        return this.localFailLockTime;
    }

    public int getLocalFailType() {
        return this.localFailType;
    }

    public String getLockDt() {
        return this.lockDt;
    }

    public int getLockStatus() {
        return this.lockStatus;
    }

    public void setLimitTarget(int limitTarget) {
        this.limitTarget = limitTarget;
    }

    public void setLocalFailAllowCnt(int localFailAllowCnt) {
        this.localFailAllowCnt = localFailAllowCnt;
    }

    public void setLocalFailCnt(int localFailCnt) {
        this.localFailCnt = localFailCnt;
    }

    public void setLocalFailLockTime(String localFailLockTime) {
        this.localFailLockTime = localFailLockTime;
    }

    public void setLocalFailType(int localFailType) {
        this.localFailType = localFailType;
    }

    public void setLockDt(String lockDt) {
        this.lockDt = lockDt;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    /**
     * Adds to the given Bundle, or to a new one when null, and returns it. Every value is stored
     * as a String: ints pass through String.valueOf, so a limitTarget of 3 becomes "3" and an
     * unset count becomes "-1". Existing entries under the same keys are replaced, and a null
     * lockDt or localFailLockTime is stored as null.
     */
    public Bundle toBundle(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(PROTOCOL_LIMITTARGET, String.valueOf(this.limitTarget));
        bundle.putString(PROTOCOL_LOCALFAILTYPE, String.valueOf(this.localFailType));
        bundle.putString(PROTOCOL_LOCALFAILALLOWCNT, String.valueOf(this.localFailAllowCnt));
        bundle.putString(PROTOCOL_LOCALFAILCNT, String.valueOf(this.localFailCnt));
        bundle.putString(PROTOCOL_LOCKSTATUS, String.valueOf(this.lockStatus));
        bundle.putString(PROTOCOL_LOCKDT, this.lockDt);
        bundle.putString(PROTOCOL_LOCALFAILLOCKTIME, this.localFailLockTime);
        return bundle;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }

    // Walks the string from the end in pairs: last char XOR 0x6c, the one before it XOR 0x35.
    public static String decodeString(String str) {
        int length = str.length();
        char[] chs = new char[length];
        // For four characters, indices 3 and 1 get XOR 0x6c and indices 2 and 0 get XOR 0x35. For
        // three characters, index 0 takes 0x6c and the loop breaks, since index 0 has no partner
        // before it.
        int i = length - 1;
        while (i >= 0) {
            char ch = str.charAt(i);
            int j = i - 1;
            chs[i] = (char) (ch ^ 0x6c);
            if (j < 0) {
                break;
            }
            i -= 2;
            chs[j] = (char) (str.charAt(j) ^ 0x35);
        }
        return new String(chs);
    }

    /**
     * Delegates unchanged to decodeString, so both names give identical output.
     */
    public static String decode(String s) {
        return decodeString(s);
    }

    /**
     * A second alias that delegates unchanged to decodeString.
     */
    public static String D(String s) {
        return decodeString(s);
    }
}
