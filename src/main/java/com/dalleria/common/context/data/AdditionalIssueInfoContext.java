package com.dalleria.common.context.data;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

/**
 * How a certificate is to be issued (AppendJob.issueInfo).
 */
public class AdditionalIssueInfoContext {

    private String issueType;
    private String refNumber;
    private String caCode;
    private String rlCode;
    private String rlAddress;
    private String authCode;
    private String secureToken;
    private AdditionalCertInfoContext certInfo;

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getCaCode() {
        return caCode;
    }

    public void setCaCode(String caCode) {
        this.caCode = caCode;
    }

    public String getRlCode() {
        return rlCode;
    }

    public void setRlCode(String rlCode) {
        this.rlCode = rlCode;
    }

    public String getRlAddress() {
        return rlAddress;
    }

    public void setRlAddress(String rlAddress) {
        this.rlAddress = rlAddress;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getSecureToken() {
        return secureToken;
    }

    public void setSecureToken(String secureToken) {
        this.secureToken = secureToken;
    }

    public AdditionalCertInfoContext getCertInfo() {
        return certInfo;
    }

    public void setCertInfo(AdditionalCertInfoContext certInfo) {
        this.certInfo = certInfo;
    }

    @Override
    public String toString() {
        return GsonHolder.GSON.toJson(this);
    }
}
