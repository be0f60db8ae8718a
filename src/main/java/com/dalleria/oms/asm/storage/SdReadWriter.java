/*
 * Static-only helper whose private constructor blocks instances; decodeString returns its input as
 * is.
 */
package com.dalleria.oms.asm.storage;

/**
 * Reader of this package's hidden strings. The decoder is not in the sources,
 * so each call hands its argument back unchanged.
 */
public final class SdReadWriter {

    private SdReadWriter() {
    }

    public static String decodeString(String s) {
        return s;
    }
}
