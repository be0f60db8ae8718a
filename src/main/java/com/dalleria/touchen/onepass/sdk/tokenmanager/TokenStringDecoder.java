/*
 * Static-only helper whose decode hands back the string it is given; the private constructor stops
 * any instance from being made.
 */
package com.dalleria.touchen.onepass.sdk.tokenmanager;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class TokenStringDecoder {

    private TokenStringDecoder() {
    }

    public static String decode(String s) {
        return s;
    }
}
