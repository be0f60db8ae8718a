/*
 * Holds the header shared by UAF protocol messages: protocol version, operation name, application
 * ID, server data and optional extensions. The registration request and response in this package
 * each create one, set op to "Reg" and pass appID through their own setters. It is serialized
 * directly with GsonHolder.GSON, and fromJson2 copies each field from a freshly parsed instance
 * into this one. validate() requires a valid version and a non-empty op, and bounds the two
 * optional strings.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.priretec.fido.uaf.util.UAFArray;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class OperationHeader implements UAFObject {
	/**
	 * Length limits for appID (512) and serverData (1536), applied in validate() only when the
	 * value is present.
	 */
	private final int appIDSize = 512;
	private final int serverDataSize = 1536;
	private Version upv;
	private String op;
	private String appID;
	private String serverData;
	private Extension[] exts;
	
	public OperationHeader() {
		this.upv = new Version();
	}
	
	public void setAppID(String appID) {
		this.appID = appID;
	}
	
	public String getAppID() {
		return appID;
	}
	
	public Extension[] getExts() {
		return exts;
	}
	
	public String getOp() {
		return op;
	}
	
	public String getServerData() {
		return serverData;
	}
	
	public void setOp(String op) {
		this.op = op;
	}
	
	public void setExts(Extension[] exts) {
		this.exts = exts;
	}
	
	public void setServerData(String serverData) {
		this.serverData = serverData;
	}
	
	/**
	 * Starts a one-element array when none exists; otherwise the array returned by UAFArray.append
	 * is cast back to Extension[] and replaces the field.
	 */
	public void addExt(Extension ext) {
		if(exts == null) {
			exts = new Extension[1];
			exts[0] = ext;
		} else {
			exts = (Extension[]) UAFArray.append(ext, exts);
		}
	}
	
	@Override
	public String toJson10() {
		return GsonHolder.GSON.toJson(this);
	}
		
	@Override
	public void fromJson2(String json) {
		// Parsing into a separate object and copying each field keeps this instance the one that
		// callers and owning messages already reference.
		OperationHeader header = GsonHolder.GSON.fromJson(json, getClass());
		this.upv = header.getUpv();
		this.op = header.getOp();
		this.appID = header.getAppID();
		this.serverData = header.getServerData();
		this.exts = header.getExts();
	}

	public Version getUpv() {
		return upv;
	}
	
	public void setUpv(Version upv) {
		this.upv = upv;
	}

	@Override
	public void validate() throws InvalidException {
		ObjectCheck checker = new ObjectCheck(getClass().getName());
		checker.setObj(upv);
		checker.checkNotNull();
		// Version.validate() accepts only 1.0, so any other version fails the whole header.
		upv.validate();
		
		checker.setObj(op);
		checker.checkNotNull();
		checker.checkNotEmpty();
		
		checker.setObj(appID);
		// appID and serverData are optional: null skips the length check, so only a present value
		// over 512 or 1536 is rejected.
		if(appID != null) {
			checker.checkMaxLength(appIDSize);
		}
		
		checker.setObj(serverData);
		if(serverData != null) {
			checker.checkMaxLength(serverDataSize);	
		}
	}
}
