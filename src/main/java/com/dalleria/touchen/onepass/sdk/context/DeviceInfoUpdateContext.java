/*
 * Holds the fields of a device-info registration request whose command is fixed to
 * "deviceInfoReg". It turns them into JSON text or a Gson tree through the shared GsonHolder.GSON
 * instance. init(Context) fills the device id from OPDataManager, packageNm from
 * OPDataManager.getMessage() and a fixed SDK version, and it clears pushId. Because of that,
 * setPushId and setPackageNm only take effect when called after init. deviceImei and deviceImsi
 * have no setter and stay null.
 */
package com.dalleria.touchen.onepass.sdk.context;

import android.content.Context;

import com.dalleria.touchen.onepass.sdk.common.DeviceInfo2;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;

public class DeviceInfoUpdateContext implements RequestContext {
	
	private String command ="deviceInfoReg";
	private String deviceMac; //(필수)기기고유ID
	private String deviceImei; //null
	private String deviceImsi; //null
	private String hpNum = null; //null
	private String osKind = "1"; //(필수)android 고정값
	private String pushId;
	private String packageNm; //(필수)패키지명
	private String sdkVersion; //(필수)SDK Version
	private String siteId; //사이트 ID
	private String teleType; //null
	
	/**
	 * Returns a Gson JsonElement tree of the serialized fields rather than JSON text; the declared
	 * return type is Object.
	 */
	public Object getObject() {
		return GsonHolder.GSON.toJsonTree(this);
	}

	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}

	public String getCommand() {
		return command;
	}
	
	public String getDeviceImei() {
		return deviceImei;
	}
	
	public String getDeviceImsi() {
		return deviceImsi;
	}
	
	public String getDeviceMac() {
		return deviceMac;
	}

	public String getHpNum() {
		return hpNum;
	}

	public String getOsKind() {
		return osKind;
	}

	public String getPackageNm() {
		return packageNm;
	}

	public String getPushId() {
		return pushId;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getTeleType() {
		return teleType;
	}
	
	/**
	 * Call this before serializing: these assignments overwrite any value given earlier through
	 * setPushId or setPackageNm.
	 */
	public void init(Context context) {
		new DeviceInfo2(context);
		this.deviceMac = OPDataManager.getDeviceId(context);
		this.pushId = null;
		this.packageNm = OPDataManager.getMessage();
		this.sdkVersion = "1.0.35.6";
	}

	public void setHpNum(String hpNum) {
		this.hpNum = hpNum;
	}

	public void setOsKind(String osKind) {
		this.osKind = osKind;
	}
	
	public void setPackageNm(String packageNm) {
		this.packageNm = packageNm;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setTeleType(String teleType) {
		this.teleType = teleType;
	}
}
