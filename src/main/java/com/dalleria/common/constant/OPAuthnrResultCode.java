/*
 * Both m and decode return the reference they were given, null included; the private constructor
 * allows no instances, so only the static calls are used.
 */
package com.dalleria.common.constant;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class OPAuthnrResultCode {

    private OPAuthnrResultCode() {
    }

    public static String m(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }
}
