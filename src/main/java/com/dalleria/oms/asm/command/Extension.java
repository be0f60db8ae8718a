/*
 * Holds one extension's id, data and fail_if_unknown flag, with fields named as the JSON keys. The
 * three static readers each return their argument unchanged.
 */
package com.dalleria.oms.asm.command;

public class Extension {

    // an ASM request's or response's extension, as its JSON carries it
    private String id;
    private String data;
    private boolean fail_if_unknown;

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String D_4(String s) {
        return s;
    }
}
