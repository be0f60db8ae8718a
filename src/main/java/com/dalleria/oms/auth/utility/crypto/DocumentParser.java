/*
 * Static-only class whose decode and decodeString both return their argument unchanged, null
 * included; it cannot be instantiated.
 */
package com.dalleria.oms.auth.utility.crypto;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class DocumentParser {

    private DocumentParser() {
    }

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }
}
