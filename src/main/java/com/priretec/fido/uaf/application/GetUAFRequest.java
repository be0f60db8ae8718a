/*
 * The request body a client posts to get a UAF message: set op and context, then toJson serializes
 * both fields through GsonHolder.GSON.
 */
package com.priretec.fido.uaf.application;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

/**
 * Asks the FIDO server for a UAF request (FIDO UAF Application API and Transport Binding,
 * GetUAFRequest): the operation and a context string the server reads.
 */
public class GetUAFRequest {

    /** "Reg", "Auth" or "Dereg". */
    private String op;

    private String context;

    public void setOp(String op) {
        this.op = op;
    }

    /**
     * Same as setOp; both names write the one op field, so the last call wins.
     */
    public void setOperation(String op) {
        setOp(op);
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String toJson() {
        return GsonHolder.GSON.toJson(this);
    }

    public String toJSON() {
        return toJson();
    }
}
