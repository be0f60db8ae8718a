/*
 * A non-instantiable holder of four static string readers, each returning its argument unchanged,
 * so callers may use any of them interchangeably.
 */
package com.priretec.fido.uaf.metadata;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class CodeAccuracyDescriptor {

    private CodeAccuracyDescriptor() {
    }

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String unmaskString(String s) {
        return s;
    }

    public static String d(String s) {
        return s;
    }
}
