/*
 * Server reply to a local-auth-failure report, parsed with org.json into three strings: a result
 * code, a message and resultData, which itself holds JSON text. getResultDataByName parses that
 * text again on every call to pull out one named value.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.uaf.processor.RegReq;
import com.priretec.fido.uaf.protocol.TrustedFacets;
import com.dalleria.common.logger.OnePassLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FailAuthResContext implements RequestContext {

	private static final String CLASS_NAME       = FailAuthResContext.class.getSimpleName();
	
	/**
	 * Only keys present in the input are copied, so a missing key leaves its field null. Malformed
	 * input throws JSONException to the caller.
	 */
	public static FailAuthResContext fromJSON(String json) throws JSONException {
		FailAuthResContext context = new FailAuthResContext();
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has("resultCode")) {
			context.setResultCode(jsonObject.getString("resultCode"));
		}
		if (jsonObject.has("resultMsg")) {
			context.setResultMsg(jsonObject.getString("resultMsg"));
		}
		if (jsonObject.has("resultData")) {
			context.setResultData(jsonObject.getString("resultData"));
		}
		return context;
	}

	//응답 결과 코드	-	문자열 값
	private String resultCode; 
	//응답 결과 메시지
	private String resultMsg; 
	//결과 데이터	-	JSON 포맷
	private String resultData; 
	
	public String getResultCode() {
		return resultCode;
	}
	public String getResultData() {
		return resultData;
	}
	/**
	 * Returns null instead of throwing when anything fails, for example when resultData is null or
	 * not a JSON object, or when the name is absent. The failure is only logged, so a null result
	 * does not tell a missing key apart from bad data.
	 */
	public String getResultDataByName(String name) {
		OnePassLogger.d(CLASS_NAME, TrustedFacets.decodeString(""), RegReq.decodeString(""));
		JSONObject jsonData = null;
		String data = null;
		try {
			jsonData = new JSONObject(resultData);
			data = jsonData.getString(name);
		} catch (Exception e) {
			OnePassLogger.e(CLASS_NAME, TrustedFacets.decodeString(""), new StringBuilder().insert(0, RegReq.decodeString("")).append(e.getMessage()).toString());
			OnePassLogger.e(CLASS_NAME, TrustedFacets.decodeString(""), new StringBuilder().insert(0, RegReq.decodeString("")).append(name).toString());
		}
		OnePassLogger.d(CLASS_NAME, TrustedFacets.decodeString(""), RegReq.decodeString(""));
		return data;
	}
	
	public String getResultMsg() {
		return resultMsg;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public void setResultData(String resultData) {
		this.resultData = resultData;
	}
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
}
