/*
 * Static-only string reader: the private constructor blocks instances, and decode returns its
 * argument unchanged.
 */
package com.dalleria.oms.asm.store;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class RecordStringDecoder {

    private RecordStringDecoder() {
    }

    public static String decode(String s) {
        return s;
    }
}
