/*
 * Request body for the "requestServiceInitAuthnr" command. Callers fill the app, device, login,
 * site and service fields and an optional nested OwnerInfoContext through setters. toJSON
 * serializes the object with the shared Gson instance, writing ownerInfo as a nested object.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class InitAuthNrContext implements RequestContext {
	public static final String COMMAND_INITAUTHNR = "requestServiceInitAuthnr";

	/**
	 * Taken from the class constant and never reassigned, since there is no setter, so every
	 * instance carries the same command.
	 */
	private String command = COMMAND_INITAUTHNR;
	private String appId;
	private String deviceId;
	private String loginId;
	private OwnerInfoContext ownerInfo;
	private String siteId;
	private String svcId;
	private String svcTrId;
	private String verifyType;
	/**
	 * Starts as "app" and has no setter, so it keeps that value for the life of the object.
	 */
	private String bizReqType = "app";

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
	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
