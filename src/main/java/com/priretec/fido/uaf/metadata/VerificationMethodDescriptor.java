/*
 * A non-instantiable holder of five static string readers. Each returns the string passed in, null
 * included, so the choice among them does not affect the result.
 */
package com.priretec.fido.uaf.metadata;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class VerificationMethodDescriptor {

    private VerificationMethodDescriptor() {
    }

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String decodeText(String s) {
        return s;
    }

    public static String unscramble(String s) {
        return s;
    }

    public static String d(String s) {
        return s;
    }
}
