/*
 * Request for the COMMAND_REG command that holds key id, device id, OS, bioData and transaction
 * id. Callers set the fields, then RequestContext.toJSON serializes them with Gson, encrypts them
 * and sends getCommand's value in clear.
 */
package com.dalleria.oms.bioserver.context;

import com.priretec.fido.util.Base64Helper;
import com.dalleria.oms.asm.command.Extension;

public class RequestServiceRegistContext extends RequestContext {
    public static final String COMMAND_REG = "";
    private String keyId;
    private String deviceId;
    /**
     * There is no setter, so every instance has this value.
     */
    private String os = "";
    private String bioData;
    private String trId;

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOs() {
        return os;
    }

    public String getBioData() {
        return bioData;
    }

    public void setBioData(String bioData) {
        this.bioData = bioData;
    }

    public String getTrId() {
        return trId;
    }

    public void setTrId(String trId) {
        this.trId = trId;
    }

    @Override
    public String getCommand() {
        return COMMAND_REG;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(Extension.decode(""));
        sb.append(deviceId).append('\'');
        sb.append(Base64Helper.xorDecode("")).append(keyId).append('\'');
        sb.append(Extension.decode("")).append(bioData).append('\'');
        sb.append(Base64Helper.xorDecode("")).append(trId).append('\'');
        sb.append(Extension.decode("")).append(os).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
