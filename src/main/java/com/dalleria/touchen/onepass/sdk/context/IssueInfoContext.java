/*
 * Issue details nested inside a certificate-issuing request. Callers set authCode, evid, issueType
 * and pukHash, while refNumber, caCode, rlAddress and rlCode stay null until their setters run.
 * The object can be serialized to JSON text or to a Gson tree.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class IssueInfoContext implements RequestContext {

	private String authCode;
	private String evid;
	private String issueType;
	private String pukHash;
	private String refNumber = null;
	private String caCode = null; //공인인증서 발급을 위한 값 
	private String rlAddress = null; //폐지목록 주소 
	private String rlCode = null; //폐지목록 코드 
	
	public String getAuthCode() {
		return authCode;
	}
	public String getCaCode() {
		return caCode;
	}
	
	public String getEvid() {
		return evid;
	}
	public String getIssueType() {
		return issueType;
	}
	/**
	 * Returns the Gson JsonElement tree of these fields, typed as Object, rather than JSON text.
	 */
	public Object getObject() {
		return GsonHolder.GSON.toJsonTree(this);
	}
	public String getPukHash() {
		return pukHash;
	}
	public String getRefNumber() {
		return refNumber;
	}
	public String getRlAddress() {
		return rlAddress;
	}
	public String getRlCode() {
		return rlCode;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	public void setCaCode(String caCode) {
		this.caCode = caCode;
	}
	public void setEvid(String evid) {
		this.evid = evid;
	}
	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}
	public void setPukHash(String pukHash) {
		this.pukHash = pukHash;
	}
	public void setRefNumber(String refNumber) {
		this.refNumber = refNumber;
	}
	public void setRlAddress(String rlAddress) {
		this.rlAddress = rlAddress;
	}
	public void setRlCode(String rlCode) {
		this.rlCode = rlCode;
	}
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
}
