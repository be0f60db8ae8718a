/*
 * Two static String pass-throughs that keep no state, so each result depends only on the argument,
 * and a null argument comes back as null.
 */
package com.priretec.fido.crypto;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class AuthenticatorInfoNames {

    private AuthenticatorInfoNames() {
    }

    public static String decode(String s) {
        return s;
    }

    public static String lookup(String s) {
        return s;
    }
}
