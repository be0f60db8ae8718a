/*
 * Identity mapping: D returns its argument unchanged, and null stays null.
 */
package com.dalleria.oms.auth.v;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class oms_fb {

    private oms_fb() {
    }

    public static String D(String s) {
        return s;
    }
}
