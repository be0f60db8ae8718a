/*
 * Read-only holder of one certificate entry: with no setters, its fields are filled only by
 * fromJSON through the shared GsonHolder.GSON, whose field names double as the JSON keys. toString
 * gives the same JSON as toJSON, so logging an instance prints every field, the certificate and
 * public key included.
 */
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

    public String getIssueType() {
        return issueType;
    }

    public String getTokenSN() {
        return tokenSN;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Malformed JSON makes Gson throw its unchecked JsonSyntaxException; a null argument gives
     * null.
     */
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
