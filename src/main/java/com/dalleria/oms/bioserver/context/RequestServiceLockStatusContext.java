/*
 * Request for the COMMAND_LOCKSTATUS command that carries device, key, OS, site and service
 * identifiers. Setters fill it, and the inherited envelope code serializes and encrypts it. Unlike
 * similar requests it has no getOs, and it overrides toJSON only to call the base method.
 */
package com.dalleria.oms.bioserver.context;

import com.dalleria.oms.auth.command.UserNameKeyHandle;
import com.dalleria.oms.auth.storage2.ImageHeaderColumns;

public class RequestServiceLockStatusContext extends RequestContext {
    public static final String COMMAND_LOCKSTATUS = "";
    private String deviceId;
    private String keyId;
    /**
     * This field has no getter or setter, but Gson reads fields directly, so it is still
     * serialized.
     */
    private String os = "";
    private String siteId;
    private String svcId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSvcId() {
        return svcId;
    }

    public void setSvcId(String svcId) {
        this.svcId = svcId;
    }

    @Override
    public String getCommand() {
        return COMMAND_LOCKSTATUS;
    }

    @Override
    public String toJSON() {
        return super.toJSON();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(ImageHeaderColumns.decode(""));
        sb.append(deviceId).append('\'');
        sb.append(UserNameKeyHandle.decryptString("")).append(keyId).append('\'');
        sb.append(ImageHeaderColumns.decode("")).append(os).append('\'');
        sb.append(UserNameKeyHandle.decryptString("")).append(siteId).append('\'');
        sb.append(ImageHeaderColumns.decode("")).append(svcId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
