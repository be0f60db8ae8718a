/*
 * A plain holder for one authenticator's FIDO attributes. AuthGroupRegistry uses aaid as the
 * lookup key and switches on keyProtection to choose a group.
 */
package com.dalleria.touchen.onepass.sdk.structs;

public class AuthInfo {
    public String aaid;
    public String assertionScheme;
    public String keyProtection;
    public String matcherProtection;
    public String userVerification;

    public AuthInfo() {
    }

    /**
     * The parameter order differs from the field order: keyProtection is the second argument,
     * while assertionScheme is the third.
     */
    public AuthInfo(String aaid, String keyProtection, String assertionScheme, String matcherProtection, String userVerification) {
        this.aaid = aaid;
        this.assertionScheme = assertionScheme;
        this.matcherProtection = matcherProtection;
        this.userVerification = userVerification;
        this.keyProtection = keyProtection;
    }
}
