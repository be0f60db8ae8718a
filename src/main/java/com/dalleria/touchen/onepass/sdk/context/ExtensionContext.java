package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class ExtensionContext implements RequestContext {

	public Object getObject() {
		return GsonHolder.GSON.toJsonTree(this);
	}

	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
	
	public String toJSONB64() {
		return Base64Wrapper.encodeUrlSafeToString(this.toJSON().getBytes());
	}

	private String command;
	private String signedData;
	private String certificate;
	
	
	/**
	 * @return certificate return the certificate
	 */
	public String getCertificate() {
		return certificate;
	}
	/**
	 * @return command return the command
	 */
	public String getCommand() {
		return command;
	}
	/**
	 * @return signedData return the signedData
	 */
	public String getSignedData() {
		return signedData;
	}
	/**
	 * @param certificate certificate to set
	 */
	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}
	/**
	 * @param command command to set
	 */
	public void setCommand(String command) {
		this.command = command;
	}
	/**
	 * @param signedData signedData to set
	 */
	public void setSignedData(String signedData) {
		this.signedData = signedData;
	}
}
