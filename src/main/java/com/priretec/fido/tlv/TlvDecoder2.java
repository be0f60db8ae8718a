/*
 * Two static pass-throughs, decode and unscramble, each returning the very String it receives,
 * null included, with no state.
 */
package com.priretec.fido.tlv;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class TlvDecoder2 {

    private TlvDecoder2() {
    }

    public static String decode(String s) {
        return s;
    }

    public static String unscramble(String s) {
        return s;
    }
}
