/*
 * Holds the Register result. authenticatorIndex is a boxed Short, so it stays null until its
 * setter is called.
 */
package com.dalleria.oms.asm.command;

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
}
