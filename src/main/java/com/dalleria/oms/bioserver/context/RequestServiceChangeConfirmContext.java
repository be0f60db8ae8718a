/*
 * Carries only a transaction id for the requestServiceChangeConfirm command, and toJSON serializes
 * trId into the encrypted data.
 */
package com.dalleria.oms.bioserver.context;

import com.dalleria.oms.auth.utility.crypto.TlvParser3;

public class RequestServiceChangeConfirmContext extends RequestContext {
    public static final String COMMAND_CHANGE_CONFIRM = "requestServiceChangeConfirm";
    private String trId;

    @Override
    public String getCommand() {
        return COMMAND_CHANGE_CONFIRM;
    }

    public String getTrId() {
        return trId;
    }

    public void setTrId(String trId) {
        this.trId = trId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(TlvParser3.xorReverse(""));
        sb.append(trId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
