package com.priretec.fido.client.asm.protocol;

/**
 * The ASM's status codes (FIDO UAF ASM API 1.0, 3.1 StatusCode).
 */
public class StatusCode {
    public static final short UAF_ASM_STATUS_OK = 0x00;
    public static final short UAF_ASM_STATUS_ERROR = 0x01;
    public static final short UAF_ASM_STATUS_ACCESS_DENIED = 0x02;
    public static final short UAF_ASM_STATUS_USER_CANCELLED = 0x03;

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String d(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String decodeText(String s) {
        return s;
    }

    public static String unmaskString(String s) {
        return s;
    }

    public static String getLabel(String s) {
        return s;
    }
}
