/*
 * Holds a certificate, a command name and signed data in three shapes: one string, a string array,
 * and an array of ResponseMultiSignDataContext. It renders itself through the shared
 * GsonHolder.GSON as a JSON tree, JSON text or Base64url JSON. No constructor sets any field, so
 * each stays null until its setter is called.
 */
package com.dalleria.oms.asm.context;

import com.dalleria.common.context.data.ResponseMultiSignDataContext;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class ExtensionContext {
	private String certificate;
	private String command;
	private ResponseMultiSignDataContext[] multiSignedData;
	private String signedData;
	private String[] signedDataList;
	
	public String getCertificate() {
		return certificate;
	}

	public String getCommand() {
		return command;
	}

	public ResponseMultiSignDataContext[] getMultiSignedData() {
		return multiSignedData;
	}

	/**
	 * Returns a Gson JsonElement, declared as Object, built from the field values at call time; it
	 * does not follow later setter calls.
	 */
	public Object getObject() {
		return GsonHolder.GSON.toJsonTree(this);
	}

	public String getSignedData() {
		return signedData;
	}

	public String[] getSignedDataList() {
		return signedDataList;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setMultiSignedData(ResponseMultiSignDataContext[] multiSignedData) {
		this.multiSignedData = multiSignedData;
	}

	public void setSignedData(String signedData) {
		this.signedData = signedData;
	}

	public void setSignedDataList(String[] signedDataList) {
		this.signedDataList = signedDataList;
	}

	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}

	/**
	 * Base64url-encodes the bytes of toJSON(), taken with the platform default charset.
	 */
	public String toJSONB64() {
		return Base64Wrapper.encodeUrlSafeToString(toJSON().getBytes());
	}
}
