/*
 * Server reply holding serverPuk as URL-safe Base64 text and a nonce, parsed from JSON with the
 * shared Gson instance.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.util.Base64Wrapper;
import com.google.gson.JsonSyntaxException;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class InfoSecureChannelContext implements RequestContext {

	public static InfoSecureChannelContext fromJSON(String json) throws Exception {
		try {
			return GsonHolder.GSON.fromJson(json, InfoSecureChannelContext.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(e.getMessage());
		}
	}
	
	private String serverPuk;
	private String nonce;
	
	public String getNonce() {
		return nonce;
	}

	public String getServerPuk() {
		return serverPuk;
	}
	/**
	 * Decodes serverPuk from URL-safe Base64 on every call. Any failure returns null rather than
	 * throwing, so callers must check for null.
	 */
	public byte[] getServerPukToByte() {
		try {
			return Base64Wrapper.decodeUrlSafeFromString(serverPuk);
		} catch (Exception e) {
			return null;
		}
	}
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public void setServerPuk(String serverPuk) {
		this.serverPuk = serverPuk;
	}
}
