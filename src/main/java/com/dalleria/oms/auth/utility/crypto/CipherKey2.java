/*
 * decode and decodeString both return the very String they receive, so they behave identically.
 */
package com.dalleria.oms.auth.utility.crypto;

public class CipherKey2 {

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }
}
