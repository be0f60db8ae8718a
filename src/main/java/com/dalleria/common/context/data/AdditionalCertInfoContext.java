package com.dalleria.common.context.data;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

/**
 * A certificate the server lists in a job (AppendJob.certInfo): which authenticator holds it and
 * how it was issued.
 */
public class AdditionalCertInfoContext {

    private String aaid;
    private String issueType;
    private String tokenSN;
    private String certificate;
    private String statusCode;
    private String publicKey;

    public String getAaid() {
        return aaid;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getTokenSN() {
        return tokenSN;
    }

    public void setTokenSN(String tokenSN) {
        this.tokenSN = tokenSN;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public static AdditionalCertInfoContext fromJSON(String json) {
        return GsonHolder.GSON.fromJson(json, AdditionalCertInfoContext.class);
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }

    @Override
    public String toString() {
        return toJSON();
    }
}
