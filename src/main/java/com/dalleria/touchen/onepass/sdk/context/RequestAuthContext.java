/*
 * Holds the parameters of a service authentication request and turns them into JSON through the
 * shared Gson instance. The constructor fixes bizReqType to app and command to COMMAND_AUTH, and
 * neither field has a setter. Every other field starts null and is filled through setters before
 * toJSON is called. ownerInfo is serialized as a nested OwnerInfoContext object.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestAuthContext implements RequestContext{
	/**
	 * 서비스 인증 요청 : requestServiceAuth
	 */
	public final static String COMMAND_AUTH = "requestServiceAuth";
	
	/**
	 * The first five fields identify the site, service and user and carry the fixed command
	 * fields, in the same shape as the other request contexts here. The second group holds the
	 * device, transaction, challenge, display and push details that only this request carries.
	 */
	private String siteId;
	private String svcId;
	private String loginId;
	private String command;
	private String bizReqType;

	private String appId;
	private String svcTrId;
	private String deviceId;
	private String transType;
	private String tranData;
	private String signReqDt;
	private String verifyType;
	private String tcImgUse;
	private String tcReqType;
	private String svcTrChallenge;
	/**
	 * A null ownerInfo leaves the owner object out of the request or writes it as null, depending
	 * on how GsonHolder.GSON is configured.
	 */
	private OwnerInfoContext ownerInfo;
	private String pushToken;
	private String pushAlertMsg;
	private String packageNms;

	/**
	 * With no setters for these two values, only reflection such as Gson deserialization can
	 * change them after construction.
	 */
	public RequestAuthContext() {
		bizReqType = "app";
		command    = COMMAND_AUTH;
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

	public String getPackageNms() {
		return packageNms;
	}

	public String getPushAlertMsg() {
		return pushAlertMsg;
	}

	public String getPushToken() {
		return pushToken;
	}

	public String getSignReqDt() {
		return signReqDt;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getSvcId() {
		return svcId;
	}

	public String getSvcTrChallenge() {
		return svcTrChallenge;
	}

	public String getSvcTrId() {
		return svcTrId;
	}

	public String getTcImgUse() {
		return tcImgUse;
	}

	public String getTcReqType() {
		return tcReqType;
	}

	public String getTranData() {
		return tranData;
	}

	public String getTransType() {
		return transType;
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

	public void setPackageNms(String packageNms) {
		this.packageNms = packageNms;
	}

	public void setPushAlertMsg(String pushAlertMsg) {
		this.pushAlertMsg = pushAlertMsg;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	public void setSignReqDt(String signReqDt) {
		this.signReqDt = signReqDt;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setSvcId(String svcId) {
		this.svcId = svcId;
	}

	public void setSvcTrChallenge(String svcTrChallenge) {
		this.svcTrChallenge = svcTrChallenge;
	}

	public void setSvcTrId(String svcTrId) {
		this.svcTrId = svcTrId;
	}

	public void setTcImgUse(String tcImgUse) {
		this.tcImgUse = tcImgUse;
	}

	public void setTcReqType(String tcReqType) {
		this.tcReqType = tcReqType;
	}

	public void setTranData(String tranData) {
		this.tranData = tranData;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}

	/**
	 * Serializes the current field values. Gson reads fields, not getters, so renaming a field
	 * changes its JSON key even when the accessor keeps its old name.
	 */
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
