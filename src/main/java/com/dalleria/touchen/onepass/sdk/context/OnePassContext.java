/*
 * Builds the JSON body of a request whose command is fixed to trResultConfirm and whose bizReqType
 * is fixed to app, adding the site, service, login, service transaction id and session key. It
 * uses org.json directly rather than the shared Gson instance, so the keys are chosen in toJson
 * and not taken from field names.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.client.asm.protocol.StatusCode;
import com.priretec.fido.uaf.metadata.MetadataTOCJwt;

import org.json.JSONException;
import org.json.JSONObject;

public class OnePassContext implements RequestContext {
	/**
	 * These two fields are final and have no setters, so every JSON body built by toJson carries
	 * the same command and bizReqType.
	 */
	final String command = "trResultConfirm";
	final String bizReqType = "app";

	public final static String result_ok = "";
	public static final String param_resultcode = "resultCode";

	private String siteId;
	private String svcId;
	private String loginId;
	private String svcTrId;
	private String sessionKey;

	public String getSessionKey() {
		return sessionKey;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setSvcId(String svcId) {
		this.svcId = svcId;
	}

	public void setSvcTrId(String svcTrId) {
		this.svcTrId = svcTrId;
	}

	/**
	 * Only the sessionKey key is a literal; every other key comes from a decodeText call. org.json
	 * removes a key whose value is null, so fields that were never set are left out of the output.
	 * A JSONException from any put is caught, and a constant fallback string is returned in place
	 * of the JSON.
	 */
	public String toJson() {
		JSONObject jobj;
		try {
			jobj = new JSONObject();
			jobj.put(MetadataTOCJwt.decodeText(""), command);
			jobj.put(StatusCode.decodeText(""), bizReqType);
			jobj.put(MetadataTOCJwt.decodeText(""), svcTrId);
			jobj.put(StatusCode.decodeText(""), siteId);
			jobj.put(MetadataTOCJwt.decodeText(""), svcId);
			jobj.put(StatusCode.decodeText(""), loginId);
			jobj.put("sessionKey", sessionKey);

			return jobj.toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
