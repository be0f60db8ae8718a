/*
 * Request body for reporting a failed local authentication. The command field starts as
 * "reportLocalAuthFail" and has no setter. Every other field is filled through setters before
 * toJSON serializes the whole object with the shared Gson instance.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class FailAuthContext implements RequestContext {
	private final String COMMAND_FAILAUTH = "reportLocalAuthFail";

	private String command = COMMAND_FAILAUTH;
	private String aaid;
	private String deviceMac;
	private String job;
	private String packageNm;
	private String reflectFlag;
	/**
	 * This is a primitive int, so when it is never set it holds 0. Gson still writes it, so the
	 * JSON carries resultCode 0 rather than leaving the key out.
	 */
	private int resultCode;
	private String resultMsg;
	private String trId;

	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}

	public String getAaid() {
		return aaid;
	}

	public String getCommand() {
		return command;
	}
	
	public String getDeviceMac() {
		return deviceMac;
	}
	
	public String getJob() {
		return job;
	}

	public String getPackageNm() {
		return packageNm;
	}

	public String getReflectFlag() {
		return reflectFlag;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public String getTrId() {
		return trId;
	}

	public void setAaid(String aaid) {
		this.aaid = aaid;
	}
	
	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public void setPackageNm(String packageNm) {
		this.packageNm = packageNm;
	}

	/**
	 * The parameter name differs from the field: the value is stored in reflectFlag and serialized
	 * under that name.
	 */
	public void setReflectFlag(String useFacetID) {
		this.reflectFlag = useFacetID;
	}
	
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public void setTrId(String trId) {
		this.trId = trId;
	}
}
