/*
 * Lock and failure-count state parsed from server JSON with the shared Gson instance. It can also
 * be copied into an Android Bundle of strings under the PROTOCOL_ keys. Those constants spell the
 * same names as the fields, so the Bundle keys match the field names.
 */
package com.dalleria.touchen.onepass.sdk.context;

import android.os.Bundle;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class LockStatusContext implements RequestContext {
	public static final String PROTOCOL_LIMITTARGET = "limitTarget";
	public static final String PROTOCOL_LOCALFAILTYPE = "localFailType";
	public static final String PROTOCOL_LOCALFAILALLOWCNT = "localFailAllowCnt";
	public static final String PROTOCOL_LOCALFAILCNT = "localFailCnt";
	public static final String PROTOCOL_LOCKSTATUS = "lockStatus";
	public static final String PROTOCOL_LOCKDT = "lockDt";
	public static final String PROTOCOL_LOCALFAILLOCKTIME = "localFailLockTime";
	
	/**
	 * Gson builds the object through the implicit no-argument constructor, so the field
	 * initializers run first. For input {"lockStatus":1}, the counts and localFailType stay -1,
	 * limitTarget stays 0 and both time strings stay "0".
	 */
	public static LockStatusContext fromJSON(String json) {
		return GsonHolder.GSON.fromJson(json, LockStatusContext.class);
	}
	
	private int limitTarget; //제한대상
	/**
	 * These -1 defaults remain whenever the JSON lacks the key. limitTarget instead defaults to 0,
	 * which cannot be told apart from a received 0.
	 */
	private int localFailType = -1; //제한방식
	private int localFailAllowCnt = -1; 
	private int localFailCnt = -1;
	private int lockStatus = -1;
	private String lockDt = "0";
	private String localFailLockTime = "0";
	
	public int getLimitTarget() {
		return limitTarget;
	}

	public int getLocalFailAllowCnt() {
		return localFailAllowCnt;
	}

	public int getLocalFailCnt() {
		return localFailCnt;
	}
	
	public String getLocalFailLockTime() {
		return localFailLockTime;
	}

	public int getLocalFailType() {
		return localFailType;
	}
	
	public String getLockDt() {
		return lockDt;
	}

	public int getLockStatus() {
		return lockStatus;
	}
	
	public void setLimitTarget(int  limitTarget) {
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
	 * Writes into the given Bundle and returns it, creating a new one only when null is passed,
	 * and overwrites any values already under these keys. Every value is stored as a String: ints
	 * go through String.valueOf, so the default -1 becomes "-1", while lockDt and
	 * localFailLockTime are put unchanged.
	 */
	public Bundle toBundle(Bundle bundle) {

		if (bundle == null) {
			bundle = new Bundle();
		}
		
		bundle.putString(PROTOCOL_LIMITTARGET, String.valueOf(limitTarget));
		bundle.putString(PROTOCOL_LOCALFAILTYPE, String.valueOf(localFailType));
		bundle.putString(PROTOCOL_LOCALFAILALLOWCNT, String.valueOf(localFailAllowCnt));
		bundle.putString(PROTOCOL_LOCALFAILCNT, String.valueOf(localFailCnt));
		bundle.putString(PROTOCOL_LOCKSTATUS, String.valueOf(lockStatus));
		bundle.putString(PROTOCOL_LOCKDT, lockDt);
		bundle.putString(PROTOCOL_LOCALFAILLOCKTIME, localFailLockTime);
		return bundle;
	}
	
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	} 
	
}
