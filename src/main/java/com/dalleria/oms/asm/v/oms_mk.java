/*
 * Static pass-through: D returns the exact String reference it receives, null included.
 */
package com.dalleria.oms.asm.v;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class oms_mk {

    private oms_mk() {
    }

    public static String D(String s) {
        return s;
    }
}
