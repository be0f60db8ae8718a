/*
 * Static-only string reader: instances are blocked by the private constructor, and decode returns
 * its input.
 */
package com.dalleria.oms.asm.store;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class FieldDecoder {

    private FieldDecoder() {
    }

    public static String decode(String s) {
        return s;
    }
}
