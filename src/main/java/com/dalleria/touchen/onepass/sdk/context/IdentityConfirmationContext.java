/*
 * Identity-confirmation request whose command is set to "identityConfirmation" in the constructor.
 * Callers set the other four fields, and the object is serialized with the shared Gson instance.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.google.gson.JsonSyntaxException;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class IdentityConfirmationContext implements RequestContext {
	/**
	 * Rethrows a Gson syntax error as a plain checked Exception carrying only the message, so the
	 * original exception type and stack trace are lost. Gson builds the object through the
	 * no-argument constructor, so command stays "identityConfirmation" unless the JSON supplies
	 * its own value.
	 */
	public static IdentityConfirmationContext fromJSON(String json) throws Exception {
		try {
			return GsonHolder.GSON.fromJson(json, IdentityConfirmationContext.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(e.getMessage());
		}
	}
	
	private String command;
	private String deviceMac;
	private String loginId;
	private String signReqDt;
	private String uid;
	
	public IdentityConfirmationContext() {
		this.command = "identityConfirmation";
	}
	
	public String getCommand() {
		return command;
	}
	public String getDeviceMac() {
		return deviceMac;
	}
	public String getLoginId() {
		return loginId;
	}
	
	public Object getObject() {
		return GsonHolder.GSON.toJsonTree(this);
	}
	
	public String getSignReqDt() {
		return signReqDt;
	}
	public String getUid() {
		return uid;
	}
	
	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	public void setSignReqDt(String signReqDt) {
		this.signReqDt = signReqDt;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
