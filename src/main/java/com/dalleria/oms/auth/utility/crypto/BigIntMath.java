/*
 * decode returns the same String it is given, null included, untouched.
 */
package com.dalleria.oms.auth.utility.crypto;

public class BigIntMath {

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }
}
