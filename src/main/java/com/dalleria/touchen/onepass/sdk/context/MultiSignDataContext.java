/*
 * Holds one entry of a signing request (request id, sign type, request timestamp, transaction
 * type, charset, encoded transaction data and display data) and moves it between JSON and Android
 * Parcels. fromJSON builds an instance through the shared GsonHolder.GSON instance and logs on
 * entry, on the input and on exit, while toJSON and toJsonObject go the other way through the same
 * instance. writeToParcel and the Parcel constructor must handle the seven strings in the same
 * order, because a Parcel carries no field names.
 */
package com.dalleria.touchen.onepass.sdk.context;

import android.os.Parcel;
import android.os.Parcelable;

import com.priretec.fido.uaf.application.StatusCode;
import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.priretec.fido.util.Base64Wrapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.touchen.onepass.sdk.structs.SdkStructure;

public class MultiSignDataContext implements SdkStructure, Parcelable {

	private static final String CLASS_NAME = "MultiSignData";

	private String signReqId;
	private String signType;
	private String signReqDt;
	private String tranType;
	private String tranDataCharSet;
	private String tranData;
	private String viewTranData;

	/**
	 * Parses jsonStr with GsonHolder.GSON. Malformed JSON is logged at error level and rethrown as
	 * a plain Exception that carries only the parser's message, so a caller catching
	 * JsonSyntaxException will not see it. A null input makes Gson return null rather than throw,
	 * so callers must check the result.
	 */
	public static MultiSignDataContext fromJSON(String jsonStr) throws Exception {
		MultiSignDataContext output;

		OnePassLogger.d(CLASS_NAME, MetadataStatement.decodeText(""), StatusCode.decodeText(""));
		// The raw input string is appended to the info-level log line before parsing is attempted.
		OnePassLogger.i(CLASS_NAME, MetadataStatement.decodeText(""), StatusCode.decodeText("") + jsonStr);

		try {
			output = GsonHolder.GSON.fromJson(jsonStr, MultiSignDataContext.class);
		} catch (JsonSyntaxException e) {
			OnePassLogger.e(CLASS_NAME, MetadataStatement.decodeText(""), StatusCode.decodeText("") + e.getMessage());
			OnePassLogger.d(CLASS_NAME, MetadataStatement.decodeText(""), StatusCode.decodeText(""));
			throw new Exception(e.getMessage());
		}

		// This exit log is reached only on a successful parse; the failure path logs its own exit
		// before throwing.
		OnePassLogger.d(CLASS_NAME, MetadataStatement.decodeText(""), StatusCode.decodeText(""));

		return output;
	}

	public MultiSignDataContext() {

	}

	public String getSignReqDt() {
		return signReqDt;
	}

	/**
	 * Returns null when the timestamp is unset instead of throwing. Otherwise the bytes come from
	 * the platform default charset, not from tranDataCharSet.
	 */
	public byte[] getSignReqDtToByte() {
		if (signReqDt == null) return null;
		return signReqDt.getBytes();
	}

	public String getSignReqId() {
		return signReqId;
	}

	public String getSignType() {
		return signType;
	}

	public String getTranData() {
		return tranData;
	}

	public String getTranDataCharSet() {
		return tranDataCharSet;
	}

	/**
	 * Treats tranData as URL-safe Base64 and returns the decoded bytes through Base64Wrapper.
	 * tranDataCharSet is not consulted here, so turning the bytes into text is up to the caller.
	 */
	public byte[] getTranDataToByte() {
		return Base64Wrapper.decodeUrlSafeFromString(this.tranData);
	}

	public String getTranType() {
		return tranType;
	}

	public String getViewTranData() {
		return viewTranData;
	}

	public void setSignReqDt(String signreqdt) {
		this.signReqDt = signreqdt;
	}

	public void setSignReqId(String signreqid) {
		this.signReqId = signreqid;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public void setTranData(String tranData) {
		this.tranData = tranData;
	}

	public void setTranDataCharSet(String tranDataCharSet) {
		this.tranDataCharSet = tranDataCharSet;
	}

	public void setTranType(String tranType) {
		this.tranType = tranType;
	}

	public void setViewTranData(String viewTranData) {
		this.viewTranData = viewTranData;
	}

	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}

	public JsonElement toJsonObject() {
		return GsonHolder.GSON.toJsonTree(this);
	}

	// Parcelable section
	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.signReqId);
		dest.writeString(this.signType);
		dest.writeString(this.signReqDt);
		dest.writeString(this.tranType);
		dest.writeString(this.tranDataCharSet);
		dest.writeString(this.tranData);
		dest.writeString(this.viewTranData);
	}

	/**
	 * Android finds this static field by the name CREATOR when it rebuilds instances from a
	 * Parcel.
	 */
	public static final Creator<MultiSignDataContext> CREATOR = new MultiSignDataContextCreator();

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. A mismatch would not raise
	 * an error; it would silently put values into the wrong fields.
	 */
	protected MultiSignDataContext(Parcel in) {
		this.signReqId = in.readString();
		this.signType = in.readString();
		this.signReqDt = in.readString();
		this.tranType = in.readString();
		this.tranDataCharSet = in.readString();
		this.tranData = in.readString();
		this.viewTranData = in.readString();
	}
}
