/*
 * Static pass-through: D hands back the same String reference it gets, null included.
 */
package com.dalleria.oms.auth.e;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class oms_gb {

    private oms_gb() {
    }

    public static String D(String s) {
        return s;
    }
}
