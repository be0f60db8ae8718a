/*
 * Holds the parameters of a certificate issuance request and serializes them through the shared
 * Gson instance. The constructor defaults bizReqType to app and sets command to COMMAND_ISSUE;
 * bizReqType can be changed later through its setter, but command cannot. It also declares the
 * issue type codes that can go into issueType. The field set matches RequestInitIssueContext, so
 * only the command value distinguishes the two requests.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestIssueContext implements RequestContext {
	/**
	 * 인증서 발급 요청 : requestIssueCert
	 */
	public final static String COMMAND_ISSUE = "requestIssueCert";

	/**
	 * Issue type codes 01 through 04, kept as strings so they serialize exactly as written,
	 * leading zero included.
	 */
	public final static String ISSUETYPE_SPASS = "01";
	public final static String ISSUETYPE_INITECH = "02";
	public final static String ISSUETYPE_RAON = "03";
	public final static String ISSUETYPE_PRIV = "04";

	private String siteId;
	private String svcId;
	private String loginId;
	private String command;
	private String bizReqType;

	private String appId;
	private String deviceId;
	private String svcTrId;
	private String refNumber;
	private String authCode;
	private String reqCertTrId;
	private String verifyType;
	/**
	 * Filled by setIssueType, which stores any string without comparing it to the codes above.
	 */
	private String issueType;
	private OwnerInfoContext ownerInfo;

	/**
	 * bizReqType gets its default before any setter runs, so calling setBizReqType after
	 * construction replaces it. command stays fixed because it has no setter.
	 */
	public RequestIssueContext() {
		bizReqType = "app";
		command = COMMAND_ISSUE;
	}

	public String getAppId() {
		return appId;
	}

	public String getAuthCode() {
		return authCode;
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

	public String getIssueType() {
		return issueType;
	}

	public String getLoginId() {
		return loginId;
	}

	public OwnerInfoContext getOwnerInfo() {
		return ownerInfo;
	}

	public String getRefNumber() {
		return refNumber;
	}

	public String getReqCertTrId() {
		return reqCertTrId;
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

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setBizReqType(String bizReqType) {
		this.bizReqType = bizReqType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setOwnerInfo(OwnerInfoContext ownerInfo) {
		this.ownerInfo = ownerInfo;
	}

	public void setRefNumber(String refNumber) {
		this.refNumber = refNumber;
	}

	public void setReqCertTrId(String reqCertTrId) {
		this.reqCertTrId = reqCertTrId;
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

	/**
	 * Serializes the current field values as they are. authCode, refNumber and reqCertTrId pass
	 * through unchanged, with no check that they belong together.
	 */
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
