/*
 * Carries the account holder's name, sex, foreigner flag, birth value, telecom type and phone
 * number, and serializes them through the shared Gson instance.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class OwnerInfoContext implements RequestContext{
	private String uName;
	private String uSex;
	private String foreigner;
	private String uBirth;
	private String teleType;
	private String hpNum;

	public String getForeigner() {
		return foreigner;
	}

	public String getHpNum() {
		return hpNum;
	}

	public String getTeleType() {
		return teleType;
	}

	public String getuBirth() {
		return uBirth;
	}

	public String getuName() {
		return uName;
	}

	public String getuSex() {
		return uSex;
	}

	public void setForeigner(String foreigner) {
		this.foreigner = foreigner;
	}

	public void setHpNum(String hpNum) {
		this.hpNum = hpNum;
	}

	public void setTeleType(String teleType) {
		this.teleType = teleType;
	}

	public void setuBirth(String uBirth) {
		this.uBirth = uBirth;
	}

	public void setuName(String uName) {
		this.uName = uName;
	}

	public void setuSex(String uSex) {
		this.uSex = uSex;
	}

	/**
	 * The request contexts hold an instance as ownerInfo, so Gson nests these fields as an object
	 * inside their JSON. Gson reads fields rather than getters, so renaming a field here changes
	 * the nested key.
	 */
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
