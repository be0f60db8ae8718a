package com.dalleria.oms.asm.command;

public class Extension {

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
