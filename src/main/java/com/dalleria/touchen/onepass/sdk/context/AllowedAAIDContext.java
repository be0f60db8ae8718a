/*
 * Request body for the allowedAuthnr command. The caller fills device MAC, site, service and
 * verify type, and toJSON renders the object through GsonHolder.GSON.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class AllowedAAIDContext implements RequestContext {
    private final String COMMAND_ALLOWEDAAID = "allowedAuthnr";
    /**
     * Copied from the constant when the object is built, and there is no setter. Objects built
     * through this API therefore carry allowedAuthnr as their command.
     */
    private String command = this.COMMAND_ALLOWEDAAID;
    private String deviceMac;
    private String siteId;
    private String svcId;
    private String verifyType;

    public String getCommand() {
        return this.command;
    }

    public String getDeviceMac() {
        return this.deviceMac;
    }

    public String getSiteId() {
        return this.siteId;
    }

    public String getSvcId() {
        return this.svcId;
    }

    public String getVerifyType() {
        return this.verifyType;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setSvcId(String svcId) {
        this.svcId = svcId;
    }

    public void setVerifyType(String verifyType) {
        this.verifyType = verifyType;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }
}
