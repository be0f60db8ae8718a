/*
 * Static pass-through: D returns the very String reference it receives, null included.
 */
package com.dalleria.oms.auth.u;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class oms_fc {

    private oms_fc() {
    }

    public static String D(String s) {
        return s;
    }
}
