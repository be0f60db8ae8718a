/*
 * Request for the COMMAND_RELEASE command that names one device, any number of key ids, a
 * transaction id and OS. Gson writes the keyIds array as a JSON array inside the encrypted data.
 */
package com.dalleria.oms.bioserver.context;

import com.priretec.fido.sw.asm.api.ASMAccessDlgSDKHelper;
import com.dalleria.oms.asm.command.DeregisterIn;

import java.util.Arrays;

public class RequestServiceReleaseContext extends RequestContext {
    public static final String COMMAND_RELEASE = "";

    private String deviceId;
    private String[] keyIds;
    private String trId;
    private String os = "";

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String[] getKeyIds() {
        return keyIds;
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array show up in toJSON
     * and toString.
     */
    public void setKeyIds(String[] keyIds) {
        this.keyIds = keyIds;
    }

    public String getTrId() {
        return trId;
    }

    public void setTrId(String trId) {
        this.trId = trId;
    }

    public String getOs() {
        return os;
    }

    @Override
    public String getCommand() {
        return COMMAND_RELEASE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(ASMAccessDlgSDKHelper.decode(""));
        sb.append(deviceId).append('\'');
        // Arrays.toString puts the ids in brackets, for example [a, b], or prints null when unset.
        // Unlike the other fields, no closing quote follows it.
        sb.append(DeregisterIn.decodeXor("")).append(Arrays.toString(keyIds));
        sb.append(ASMAccessDlgSDKHelper.decode("")).append(trId).append('\'');
        sb.append(DeregisterIn.decodeXor("")).append(os).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
