/*
 * Builds the Register response. The status goes through the inherited setStatusCode, responseData
 * holds the RegisterOut, and getMessage and toJson both serialise the whole object with Gson.
 */
package com.dalleria.oms.asm.command;

import com.google.gson.GsonBuilder;

public class RegisterResponse extends ASMResponse {
    private RegisterOut responseData;

    public void setStatus(short status) {
        setStatusCode(status);
    }

    public void setRegisterOut(RegisterOut registerOut) {
        this.responseData = registerOut;
    }

    /** The response as the JSON the FIDO client reads. */
    public String getMessage() {
        return toJson();
    }

    @Override
    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }
}
