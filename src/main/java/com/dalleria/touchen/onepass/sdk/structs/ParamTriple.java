/*
 * Three public string fields that default to empty, plus static helpers that XOR-transform a
 * string character by character.
 */
package com.dalleria.touchen.onepass.sdk.structs;

public class ParamTriple {
    public String first = "";
    public String second = "";
    public String third = "";

    /**
     * Key choice depends on parity counted from the end of the string, not from the start. For
     * length 3, index 2 uses 0x58, index 1 uses 0x3f, and index 0 uses 0x58 again. XOR is its own
     * inverse, so applying the method twice returns the input. A null argument throws
     * NullPointerException.
     */
    public static String xorDecode(String str) {
        int length = str.length();
        char[] chars = new char[length];
        int i = length - 1;
        // Walks backwards, alternating the XOR key between neighbouring characters
        while (i >= 0) {
            char charAt = str.charAt(i);
            int next = i - 1;
            chars[i] = (char) (charAt ^ 0x58);
            if (next < 0) {
                break;
            }
            i -= 2;
            chars[next] = (char) (str.charAt(next) ^ 0x3f);
        }
        return new String(chars);
    }

    /**
     * Same result as xorDecode.
     */
    public static String unmaskString(String s) {
        return xorDecode(s);
    }

    /**
     * Same result as xorDecode.
     */
    public static String unscramble(String s) {
        return xorDecode(s);
    }
}
