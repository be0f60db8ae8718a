/*
 * Carries the four Register arguments, filled from JSON by field name. Getters return them as
 * stored; getRequestKind gives the attestationType value.
 */
package com.dalleria.oms.asm.command;

/** The "args" of an ASM Register request (FIDO UAF ASM API: RegisterIn). */
public class RegisterIn {
    private String appID;
    private String username;
    private String finalChallenge;
    private short attestationType;

    public String getAppId() {
        return this.appID;
    }

    /** The user name the key is registered under. */
    public String getKeyHandle() {
        return this.username;
    }

    public String getChallenge() {
        return this.finalChallenge;
    }

    public short getRequestKind() {
        return this.attestationType;
    }
}
