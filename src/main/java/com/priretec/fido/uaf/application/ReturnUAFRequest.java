/*
 * Parsed from the server's JSON by parse or its alias fromJSON, then read through getters, several
 * of which return the same field under two names.
 */
package com.priretec.fido.uaf.application;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

/**
 * The FIDO server's answer to a {@link GetUAFRequest} (FIDO UAF Application API and Transport
 * Binding, ReturnUAFRequest); {@code customChallengeVersion} tells whether a custom challenge
 * comes with the request.
 */
public class ReturnUAFRequest {

    /**
     * This is a primitive, so it reads 0 when the JSON has no statusCode key.
     */
    private long statusCode;

    private String uafRequest;

    private String customChallengeVersion;

    /**
     * Gson returns null for empty input, so callers get null rather than an exception in that
     * case.
     */
    public static ReturnUAFRequest parse(String json) {
        return GsonHolder.GSON.fromJson(json, ReturnUAFRequest.class);
    }

    public static ReturnUAFRequest fromJSON(String json) {
        return parse(json);
    }

    public long getStatusCode() {
        return statusCode;
    }

    public String getUafRequest() {
        return uafRequest;
    }

    public String getUafMessage() {
        return uafRequest;
    }

    public String getCustomChallengeVersion() {
        return customChallengeVersion;
    }

    public String getChallengeVersion() {
        return customChallengeVersion;
    }
}
