/*
 * Collects the response message and up to four optional context objects, then serializes them all
 * in one toJson call through GsonHolder.GSON. Each setter only stores its argument, so a second
 * call replaces the first. The add* methods and setProtocolMessage are the same setters under
 * other names. Nothing here checks that uafResponse was set before toJson, and the static string
 * readers all return their argument unchanged.
 */
package com.priretec.fido.uaf.application;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.touchen.onepass.sdk.context.AdditionalBioCertResponseContext;
import com.dalleria.touchen.onepass.sdk.context.AdditionalSPassResponseContext;
import com.dalleria.touchen.onepass.sdk.context.CustomChallengeContext;
import com.dalleria.touchen.onepass.sdk.context.ReportP7SignContext;

/**
 * Sends the UAF response to the FIDO server (FIDO UAF Application API and Transport Binding,
 * SendUAFResponse), with what the SDK adds to it: Samsung Pass tokens, the certificate made
 * during the job, the p7Sign report and the custom challenge.
 */
public class SendUAFResponse {

    private String uafResponse;

    /**
     * The four context fields stay null unless set; whether a null one appears in the JSON depends
     * on how the shared Gson instance is configured.
     */
    private AdditionalSPassResponseContext sPassResponse;

    private AdditionalBioCertResponseContext bioCertResponse;

    private ReportP7SignContext p7SignReport;

    private CustomChallengeContext customChallenge;

    public void setUafProtocolMessage(String uafResponse) {
        this.uafResponse = uafResponse;
    }

    public void setProtocolMessage(String uafResponse) {
        setUafProtocolMessage(uafResponse);
    }

    public void setSPassResponse(AdditionalSPassResponseContext sPassResponse) {
        this.sPassResponse = sPassResponse;
    }

    public void addSPassContext(AdditionalSPassResponseContext sPassResponse) {
        setSPassResponse(sPassResponse);
    }

    public void setBioCertResponse(AdditionalBioCertResponseContext bioCertResponse) {
        this.bioCertResponse = bioCertResponse;
    }

    public void addBioCertContext(AdditionalBioCertResponseContext bioCertResponse) {
        setBioCertResponse(bioCertResponse);
    }

    public void setP7SignReport(ReportP7SignContext p7SignReport) {
        this.p7SignReport = p7SignReport;
    }

    public void setCustomChallenge(CustomChallengeContext customChallenge) {
        this.customChallenge = customChallenge;
    }

    public void addCustomChallenge(CustomChallengeContext customChallenge) {
        setCustomChallenge(customChallenge);
    }

    /**
     * Gson reads the private fields directly, so renaming a field changes the key it is sent under
     * unless the shared Gson instance maps names.
     */
    public String toJson() {
        return GsonHolder.GSON.toJson(this);
    }

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String unmaskString(String s) {
        return s;
    }

    public static String restoreString(String s) {
        return s;
    }
}
