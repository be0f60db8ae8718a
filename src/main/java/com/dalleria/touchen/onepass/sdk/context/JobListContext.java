/*
 * Request body whose command defaults to "bizReqCheck". It also has setCommand, so the same fields
 * can be sent under another command. All other fields start null and are filled through setters
 * before toJSON serializes the object with the shared Gson instance.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class JobListContext implements RequestContext {
	/**
	 * Default command; setCommand overwrites it, so the value serialized is whichever was set
	 * last.
	 */
	private String command = "bizReqCheck";
	private String deviceMac;
	private String isSpass;
	private String osKind;
	private String packageNm;
	private String sdkVersion;
	private String siteId;
	private String svcId;
	private String trId;
	
	public String getCommand() { 
		return command;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public String getIsSpass() {
		return isSpass;
	}

	public String getOsKind() {
		return osKind;
	}

	public String getPackageNm() {
		return packageNm;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getSvcId() {
		return svcId;
	}

	public String getTrId() {
		return trId;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public void setIsSpass(String isSpass) {
		this.isSpass = isSpass;
	}

	public void setOsKind(String osKind) {
		this.osKind = osKind;
	}

	public void setPackageNm(String packageNm) {
		this.packageNm = packageNm;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setSvcId(String svcId) {
		this.svcId = svcId;
	}

	public void setTrId(String trId) {
		this.trId = trId;
	}

	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
