/*
 * Carries one protocol extension (id, fail_if_unknown flag and data) and converts it to and from
 * JSON with Gson; validate performs no checks.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.google.gson.Gson;
import com.dalleria.common.logger.OnePassLogger;

import java.io.UnsupportedEncodingException;

public class Extension implements UAFObject {
	private static final String CLASS_NAME = "Extension";
	private String id;
	private boolean fail_if_unknown;
	private String data;

	public String getData() {
		return data;
	}

	public String getId() {
		return id;
	}

	@Override
	public void validate() {
	}

	/**
	 * Stores the URL-safe Base64 of the UTF-8 bytes, so getData returns the encoded form rather
	 * than the text passed in. data must not be null.
	 */
	public void setData(String data) {
		byte[] dataBytes = null;
		try {
			dataBytes = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {

			OnePassLogger.e(CLASS_NAME, AttestationCertificateChain.unmaskString(""), e.getMessage());
		}
		this.data = Base64Wrapper.encodeUrlSafeToString(dataBytes);
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isFailIfUnknown() {
		return fail_if_unknown;
	}

	public void setFailIfUnknown(boolean fail_if_unknown) {
		this.fail_if_unknown = fail_if_unknown;
	}

	@Override
	public String toJson10() {

		return GsonHolder.GSON.toJson(this);
	}

	/**
	 * Copies data exactly as parsed, without re-encoding, so a value that is already Base64 in the
	 * JSON is not encoded twice.
	 */
	@Override
	public void fromJson2(String json) {

		Gson gson = GsonHolder.GSON;
		Extension ext = gson.fromJson(json, Extension.class);

		id = ext.getId();
		data = ext.getData();
		fail_if_unknown = ext.isFailIfUnknown();
	}
}
