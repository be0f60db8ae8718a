/*
 * Static pass-through: decode returns the exact String reference it is given, including null.
 */
package com.dalleria.oms.auth.process;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class AuthKeyNames {

    private AuthKeyNames() {
    }

    public static String decode(String s) {
        return s;
    }
}
