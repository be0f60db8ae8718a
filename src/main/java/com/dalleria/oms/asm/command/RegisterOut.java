package com.dalleria.oms.asm.command;

import com.google.gson.GsonBuilder;

/** The "responseData" of an ASM Register response. */
public class RegisterOut {
    private String assertion;
    private Short authenticatorIndex;

    public void setAuthenticatorIndex(short index) {
        this.authenticatorIndex = index;
    }

    public void setRegistrationData(String assertion) {
        this.assertion = assertion;
    }

    public String getAssertion() {
        return this.assertion;
    }

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }
}
