package com.priretec.fido.sw.asm.api;

public class ASMAccessDlgSDKHelper {

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }
}
