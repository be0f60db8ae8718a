/*
 * Holds 16-bit tag values, small flag and mode constants, and two helpers that each test one high
 * bit of a value. Every TAG_ constant here starts with nibble 0x2 or 0x3, so each has bit 13 set.
 * Only the tags starting with 0x3 also have bit 12 set, so isBit12Set separates the 0x3xxx tags
 * from the 0x28xx ones.
 */
package com.priretec.fido.error;

public class TagFlags {
    public static final short TAG_SEQUENCE = (short) 0x3811;
    public static final short TAG_VERSION = (short) 0x2810;
    public static final short TAG_CHALLENGE = (short) 0x3601;
    public static final short TAG_KEY_ID = (short) 0x2806;
    public static final short TAG_NONCE = (short) 0x3403;
    public static final short TAG_SIGNATURE = (short) 0x280F;
    public static final short TAG_ATTESTATION = (short) 0x3606;
    public static final short TAG_CERT_CHAIN = (short) 0x3802;
    public static final short TAG_PUBLIC_KEY = (short) 0x2807;
    public static final short TAG_CREDENTIAL = (short) 0x3604;
    public static final short TAG_2804 = (short) 0x2804;
    public static final short FLAG_BIT_12 = (short) 0x1000;
    public static final short TAG_COUNTER = (short) 0x2812;
    public static final short TAG_ORIGIN = (short) 0x3402;
    public static final short FLAG_NONE = (short) 0x0000;
    public static final short TAG_TIMESTAMP = (short) 0x280B;
    /**
     * Unlike its neighbours this field is not final, so any code may reassign it and every reader
     * sees the new value; modeOne below is the same.
     */
    public static byte keyModeDefault = 0x02;
    public static final short TAG_DEVICE = (short) 0x3401;
    public static final short FLAG_BIT_13 = (short) 0x2000;
    public static final short LENGTH_PREFIX = (short) 0x03;
    public static final short TAG_HASH = (short) 0x3406;
    public static final short TAG_USER = (short) 0x2805;
    public static final short TAG_CONTROL = (short) 0x3603;
    public static final short TAG_PROFILE = (short) 0x280D;
    public static final short FLAG_EIGHT = (short) 0x08;
    public static final short TAG_EXTENSION = (short) 0x3602;
    public static final short TAG_SESSION = (short) 0x2809;
    public static final short TAG_RESULT = (short) 0x2801;
    public static final short TAG_ALGORITHM = (short) 0x2803;
    public static byte modeOne = 0x01;
    public static final short FLAG_FOUR = (short) 0x04;
    public static final short TAG_PAYLOAD = (short) 0x3404;
    public static final short TAG_TRANSPORT = (short) 0x280E;
    public static final short FLAG_ONE = (short) 0x01;
    public static final short FLAG_TWO = (short) 0x02;
    public static final short FLAG_SEVEN = (short) 0x07;
    public static final short TAG_RESPONSE = (short) 0x280C;
    public static final short FLAG_SIX = (short) 0x06;
    public static final short TAG_REQUEST = (short) 0x2808;
    public static final short TAG_ERROR = (short) 0x280A;
    public static final short FLAG_FIVE = (short) 0x05;

    /**
     * 12번 비트를 검사한다.
     *
     * @param flag 검사할 플래그
     */
    public static boolean isBit12Set(short flag) {
        // The short is widened to int, but the mask is positive, so sign extension cannot change
        // the result; TAG_SEQUENCE 0x3811 & 0x1000 gives 0x1000 (true), while TAG_VERSION 0x2810
        // gives 0 (false).
        return (flag & FLAG_BIT_12) == FLAG_BIT_12;
    }

    /**
     * 13번 비트를 검사한다.
     *
     * @param flag 검사할 플래그
     */
    public static boolean isBit13Set(short flag) {
        // The same test on mask 0x2000: TAG_RESULT 0x2801 & 0x2000 equals 0x2000, so true, while
        // FLAG_BIT_12 alone gives false.
        return (flag & FLAG_BIT_13) == FLAG_BIT_13;
    }
}
