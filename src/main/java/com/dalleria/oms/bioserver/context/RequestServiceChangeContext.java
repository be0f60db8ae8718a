/*
 * Request that holds both keyId/bioData and oldKeyId/oldBioData, plus transaction, device,
 * service, site and OS values. Setters fill it, RequestContext.toJSON serializes and encrypts
 * every field, and getCommand gives the command name that is sent in clear.
 */
package com.dalleria.oms.bioserver.context;

import com.priretec.fido.v.u.DataBlock;
import com.dalleria.oms.asm.FieldSeparators;

public class RequestServiceChangeContext extends RequestContext {
    public static final String COMMAND_CHANGE = "";
    private String trId;
    private String deviceId;
    private String keyId;
    private String oldKeyId;
    private String svcId;
    private String siteId;
    /**
     * bioData and oldBioData are plain strings here; the encryption in toJSON is what covers them
     * in the envelope.
     */
    private String bioData;
    private String oldBioData;
    /**
     * There is no setter, so the initial value is what toJSON sends.
     */
    private String os = "";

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

    public String getOldKeyId() {
        return oldKeyId;
    }

    public void setOldKeyId(String oldKeyId) {
        this.oldKeyId = oldKeyId;
    }

    public String getSvcId() {
        return svcId;
    }

    public void setSvcId(String svcId) {
        this.svcId = svcId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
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

    public String getOldBioData() {
        return oldBioData;
    }

    public void setOldBioData(String oldBioData) {
        this.oldBioData = oldBioData;
    }

    @Override
    public String getCommand() {
        return COMMAND_CHANGE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(FieldSeparators.decode(""));
        sb.append(deviceId).append('\'');
        sb.append(DataBlock.decodeString("")).append(keyId).append('\'');
        sb.append(FieldSeparators.decode("")).append(bioData).append('\'');
        sb.append(DataBlock.decodeString("")).append(oldKeyId).append('\'');
        sb.append(FieldSeparators.decode("")).append(oldBioData).append('\'');
        sb.append(DataBlock.decodeString("")).append(trId).append('\'');
        sb.append(FieldSeparators.decode("")).append(os).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
