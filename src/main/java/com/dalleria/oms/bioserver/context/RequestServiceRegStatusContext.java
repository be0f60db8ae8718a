/*
 * Request for the requestServiceRegStatus command with just device id, key id and OS.
 * RequestContext.toJSON serializes these three fields into the encrypted data.
 */
package com.dalleria.oms.bioserver.context;

import com.dalleria.oms.auth.utility.crypto.CipherKey2;
import com.dalleria.oms.auth.storage2.KeyInfoColumns;

public class RequestServiceRegStatusContext extends RequestContext {
    public static final String COMMAND_STATUS = "requestServiceRegStatus";
    private String deviceId;
    private String keyId;
    /**
     * Set when the object is built and never changed, since only a getter exists.
     */
    private String os = "";

    @Override
    public String getCommand() {
        return COMMAND_STATUS;
    }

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

    public String getOs() {
        return os;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(CipherKey2.decode(""));
        sb.append(deviceId).append('\'');
        sb.append(KeyInfoColumns.decodeString("")).append(keyId).append('\'');
        sb.append(CipherKey2.decode("")).append(os).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
