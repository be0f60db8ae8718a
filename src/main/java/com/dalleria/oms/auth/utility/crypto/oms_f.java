/*
 * D_2 returns its argument unchanged, null included; the class cannot be instantiated.
 */
package com.dalleria.oms.auth.utility.crypto;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class oms_f {

    private oms_f() {
    }

    public static String D_2(String s) {
        return s;
    }
}
