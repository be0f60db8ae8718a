/*
 * Parsed server reply carrying a result code and a nested CustomChallengeContext, read from and
 * written back to JSON with the shared Gson instance.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class DregServerResponse implements RequestContext {
	/**
	 * Gson maps keys by field name, so a key absent from the JSON leaves its field null. A null or
	 * empty input string yields null instead of an object.
	 */
	public static DregServerResponse fromJSON(String json) {
		return GsonHolder.GSON.fromJson(json, DregServerResponse.class);
	}
	
	private String resultCode;
	private CustomChallengeContext customChallenge;
	
	public CustomChallengeContext getCustomChallenge() {
		return customChallenge;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setCustomChallenge(CustomChallengeContext customChallenge) {
		this.customChallenge = customChallenge;
	}
	
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
