/*
 * Four static string readers that each return their argument as given, null included; the private
 * constructor means the class is only used through them.
 */
package com.priretec.fido.uaf.auth.crypto;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class SignatureVerifier {

    private SignatureVerifier() {
    }

    public static String decode(String s) {
        return s;
    }

    public static String unscramble(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String d(String s) {
        return s;
    }
}
