/*
 * Six static string readers, each returning its argument unchanged, so callers get their text
 * exactly as written.
 */
package com.priretec.fido.client.asm.protocol;

public class StatusCode {
    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String d(String s) {
        return s;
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

    public static String unmaskString(String s) {
        return s;
    }

    public static String getLabel(String s) {
        return s;
    }
}
