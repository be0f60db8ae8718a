/*
 * Carries an authentication-token array per instance, plus an app id and app certificate hash held
 * in static fields. The instance renders through GsonHolder.GSON as text or as a tree.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class AdditionalSPassResponseContext implements RequestContext {
    /**
     * Static, so setAppCertHash and setAppId change the value every instance and thread reads, and
     * each call replaces the earlier value.
     */
    private static String appCertHash;
    private static String appId;
    private String[] authToken;

    public static String getAppCertHash() {
        return appCertHash;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppCertHash(String appCertHash) {
        AdditionalSPassResponseContext.appCertHash = appCertHash;
    }

    public static void setAppId(String appId) {
        AdditionalSPassResponseContext.appId = appId;
    }

    public String[] getAuthToken() {
        return this.authToken;
    }

    public Object getObject() {
        return GsonHolder.GSON.toJsonTree(this);
    }

    public void setAuthToken(String[] authToken) {
        this.authToken = authToken;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }
}
