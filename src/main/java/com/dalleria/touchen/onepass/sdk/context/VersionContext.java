/*
 * Collects an OS kind and a version string and writes them, with one fixed entry, into a small
 * JSON object whose keys come from decode helpers in other classes.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.uaf.application.StatusCode;
import com.dalleria.touchen.onepass.sdk.SignJobHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionContext implements RequestContext {
	private String oskind;
	private String version;

	public void setOskind(String oskind) {
		this.oskind = oskind;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String toJSON() {
		try {
			JSONObject versionJSON = new JSONObject();
			versionJSON.put(StatusCode.decode(""), SignJobHandler.decode(""));
			versionJSON.put(StatusCode.decode(""), oskind);
			versionJSON.put(SignJobHandler.decode(""), version);

			return versionJSON.toString();
		} catch (JSONException e) {
			return "";
		}
	}

}
