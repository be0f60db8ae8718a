/*
 * Holds the parameters of a service release request and serializes them through the shared Gson
 * instance. The constructor fixes bizReqType to app and command to COMMAND_DREG, and neither field
 * has a setter. The other fields start null until they are set, and ownerInfo is nested as an
 * object.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestDregContext implements RequestContext{
	public final static String COMMAND_DREG = "requestServiceRelease";
	
	/**
	 * The field set matches RequestRegContext, so the command value is what tells a release
	 * request apart from a registration request in the JSON.
	 */
	private String siteId;
	private String svcId;
	private String loginId;
	private String command;
	private String bizReqType;
	
	private String appId;
	private String svcTrId;
	private String deviceId;
	private String tranData;
	private String verifyType;
	private OwnerInfoContext ownerInfo;
	
	public RequestDregContext() {
		bizReqType = "app";
		command = COMMAND_DREG;
	}

	public String getAppId() {
		return appId;
	}

	public String getBizReqType() {
		return bizReqType;
	}

	public String getCommand() {
		return command;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getLoginId() {
		return loginId;
	}

	public OwnerInfoContext getOwnerInfo() {
		return ownerInfo;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getSvcId() {
		return svcId;
	}

	public String getSvcTrId() {
		return svcTrId;
	}

	public String getTranData() {
		return tranData;
	}

	public String getVerifyType() {
		return verifyType;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setOwnerInfo(OwnerInfoContext ownerInfo) {
		this.ownerInfo = ownerInfo;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setSvcId(String svcId) {
		this.svcId = svcId;
	}

	public void setSvcTrId(String svcTrId) {
		this.svcTrId = svcTrId;
	}

	public void setTranData(String tranData) {
		this.tranData = tranData;
	}

	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}

	/**
	 * No field is checked before serialization. A request built without the identity fields is
	 * still turned into JSON, with those values absent or null.
	 */
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
