package com.priretec.fido.uaf.application;

public class SendUAFResponse {

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String unmaskString(String s) {
        return s;
    }

    public static String restoreString(String s) {
        return s;
    }
}
