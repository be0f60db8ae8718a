/*
 * Static helper whose decode returns its argument itself, so a null argument comes back as null.
 */
package com.dalleria.common.logger;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class RSLogger {

    private RSLogger() {
    }

    public static String decode(String s) {
        return s;
    }
}
