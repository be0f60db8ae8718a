/*
 * Holds a certificate and its issue information for a certificate-update request, and serializes
 * itself through the shared Gson instance, either as a JSON string or as a JSON tree. Gson writes
 * the private fields under their own names, so the fixed command value updateCert appears in both
 * outputs next to certificate and issueInfo.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class UpdateCertContext implements RequestContext {

	private String command = "updateCert";

	private String certificate;

	private IssueInfoContext issueInfo;

	public String getCertificate() {
		return certificate;
	}

	public IssueInfoContext getIssueInfoContext() {
		return issueInfo;
	}

	/**
	 * The JSON tree is returned typed as Object, so callers must cast it to use it as a tree.
	 */
	public Object getObject() {
		return GsonHolder.GSON.toJsonTree(this);
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public void setIssueInfoContext(IssueInfoContext issueInfo) {
		this.issueInfo = issueInfo;
	}

	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}

}
