/*
 * Request for the COMMAND_SERVICE_VERIFY command that carries transaction, device, key, aaid,
 * site, service, OS and bioData values. Setters fill it before RequestContext.toJSON, which
 * serializes every field with Gson into the encrypted data and sends the command name in clear.
 */
package com.dalleria.oms.bioserver.context;

import com.priretec.fido.core.tlv.TlvParser;
import com.dalleria.oms.asm.store.FieldDecoder;

public class RequestServiceVerifyContext extends RequestContext {
    public static final String COMMAND_SERVICE_VERIFY = "";
    private String trId;
    private String deviceId;
    private String keyId;
    private String aaid;
    private String siteId;
    private String svcId;
    /**
     * There is no setter, so every instance sends this initial value.
     */
    private String os = "";
    private String bioData;

    public String getTrId() {
        return trId;
    }

    public void setTrId(String trId) {
        this.trId = trId;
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

    public String getAaid() {
        return aaid;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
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

    @Override
    public String getCommand() {
        // The envelope puts this value under the plain command key, outside the encrypted data.
        return COMMAND_SERVICE_VERIFY;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(FieldDecoder.decode(""));
        sb.append(deviceId).append('\'');
        sb.append(TlvParser.unscramble("")).append(keyId).append('\'');
        sb.append(FieldDecoder.decode("")).append(bioData).append('\'');
        sb.append(TlvParser.unscramble("")).append(trId).append('\'');
        sb.append(FieldDecoder.decode("")).append(os).append('\'');
        sb.append(TlvParser.unscramble("")).append(aaid).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
