/*
 * D returns the same String it receives; the private constructor blocks instantiation.
 */
package com.dalleria.oms.bioserver.context;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class oms_c {

    private oms_c() {
    }

    public static String D(String s) {
        return s;
    }
}
