/*
 * Request for the checkRegisteredStatus2 command, naming an app, device, login, relying-party id,
 * protocol family, site, service and verify type. Unlike ChangeAuthenticatorContext, every field,
 * the command included, has a setter. toJSON renders the object via GsonHolder.GSON.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class CheckRegisteredStatus2 implements RequestContext {
    /**
     * Same text as command's initial value. setCommand changes the field but never this constant.
     */
    public static final String COMMAND_STATUS = "checkRegisteredStatus2";
    private String appId;
    private String command = "checkRegisteredStatus2";
    private String deviceId;
    private String loginId;
    /**
     * Starts as an empty string rather than null, so getProtocolFamily returns null only after
     * setProtocolFamily(null).
     */
    private String protocolFamily = "";
    private String rpId;
    private String siteId;
    private String svcId;
    private String verifyType;

    public String getAppId() {
        return this.appId;
    }

    public String getCommand() {
        return this.command;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getLoginId() {
        return this.loginId;
    }

    public String getProtocolFamily() {
        return this.protocolFamily;
    }

    public String getRpId() {
        return this.rpId;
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

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setProtocolFamily(String protocolFamily) {
        this.protocolFamily = protocolFamily;
    }

    public void setRpId(String rpId) {
        this.rpId = rpId;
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
