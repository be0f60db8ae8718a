/*
 * One static method, D, returns its argument unchanged; the private constructor prevents
 * instances.
 */
package com.priretec.fido.v.v;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class oms_ni {

    private oms_ni() {
    }

    public static String D(String s) {
        return s;
    }
}
