/*
 * Holds a request for an auth code, tied to a certificate transaction id and registration info,
 * and serializes it through the shared Gson instance. The constructor sets only command. Unlike
 * the other request contexts here, bizReqType has no default and stays null until setBizReqType is
 * called.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestGetAuthCode implements RequestContext {
	/**
	 * AuthCode 요청/받기 명령어
	 */
	public final static String COMMAND_GETAUTHCODE = "requestGetAuthCode";

	/**
	 * 요청 COMMAND-WORD 표현 비지즈니스 타입
	 */
	private String bizReqType;

	private String reqCertTrId;

	/**
	 * 명령어
	 */
	private String command;

	/**
	 * Serialized by Gson as a nested object inside the request JSON.
	 */
	private CertRegInfoContext regInfo;

	public RequestGetAuthCode() {
		command = COMMAND_GETAUTHCODE;
	}

	public String getBizReqType() {
		return bizReqType;
	}

	public CertRegInfoContext getRegInfo() {
		return regInfo;
	}

	public String getReqCertTrId() {
		return reqCertTrId;
	}

	public void setBizReqType(String bizReqType) {
		this.bizReqType = bizReqType;
	}

	public void setRegInfo(CertRegInfoContext regInfo) {
		this.regInfo = regInfo;
	}

	public void setReqCertTrId(String reqCertTrId) {
		this.reqCertTrId = reqCertTrId;
	}

	/**
	 * command has no getter or setter, but Gson still writes it because it reads fields directly.
	 */
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}

	/**
	 * Key names for the auth code and the certificate transaction id, kept as public constants
	 * next to the request.
	 */
	public static final String PARAM_AUTHCODE = "authCode";
	public static final String PARAM_REQCERTTRID = "reqCertTrId";
}
