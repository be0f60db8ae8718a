/*
 * Holds one issuance request and is filled only by Gson when an enclosing object such as
 * AdditionalInfoContext is parsed, since the class has getters but no setters and no fromJSON.
 * certInfo nests one AdditionalCertInfoContext. toString serializes every field, authCode and
 * secureToken included, so printing an instance puts those values wherever the string goes.
 */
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

    public String getRefNumber() {
        return refNumber;
    }

    public String getCaCode() {
        return caCode;
    }

    public String getRlCode() {
        return rlCode;
    }

    public String getRlAddress() {
        return rlAddress;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getSecureToken() {
        return secureToken;
    }

    public AdditionalCertInfoContext getCertInfo() {
        return certInfo;
    }

    @Override
    public String toString() {
        return GsonHolder.GSON.toJson(this);
    }
}
