/*
 * Collects the outcome of a signing operation for serialization through the shared Gson instance:
 * the transaction id, the result code and message, and the signed data as a single string, a
 * string array or an array of multi-sign entries. The constructor sets the command once, and it
 * has no setter.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.common.context.data.ResponseMultiSignDataContext;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class ReportP7SignContext implements RequestContext{
	public final static String COMMAND_REPORTP7SIGN = "";
	private String command;
	private String trId;
	private String signedData;
	private String resultCode;
	private String resultMessage;
	private String[] signedDataList;
	private ResponseMultiSignDataContext[] multiSignedData;

	public ReportP7SignContext() {
		// With no setter for command, it keeps this constant unless reflection such as Gson
		// deserialization replaces it.
		command = COMMAND_REPORTP7SIGN;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Both arrays are stored and returned as the same reference, not copied, so a caller who
	 * changes an element also changes this object's JSON.
	 */
	public ResponseMultiSignDataContext[] getMultiSignedData() {
		return multiSignedData;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public String getSignedData() {
		return signedData;
	}

	public String[] getSignedDataList() {
		return signedDataList;
	}

	public String getTrId() {
		return trId;
	}

	public void setMultiSignedData(ResponseMultiSignDataContext[] multiSignedData) {
		this.multiSignedData = multiSignedData;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public void setSignedData(String signedData) {
		this.signedData = signedData;
	}

	public void setSignedDataList(String[] signedDataList) {
		this.signedDataList = signedDataList;
	}

	public void setTrId(String trId) {
		this.trId = trId;
	}

	/**
	 * Any combination of signedData, signedDataList and multiSignedData may be set; toJSON
	 * serializes whatever is present without checking which form is in use.
	 */
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
