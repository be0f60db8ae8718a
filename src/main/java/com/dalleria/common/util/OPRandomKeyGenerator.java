/*
 * Builds strings of random decimal digits, with every call on one instance drawing from the same
 * SecureRandom.
 */
package com.dalleria.common.util;

import java.security.SecureRandom;

/**
 * Random keys from a SecureRandom.
 */
public class OPRandomKeyGenerator {

    private final SecureRandom random = new SecureRandom();

    /** A key of the given number of decimal digits. */
    public String nextNumberKey(int length) {
        // A length of 0 gives an empty string; a negative length makes the StringBuilder
        // constructor throw.
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            key.append((char) ('0' + random.nextInt(10)));
        }
        return key.toString();
    }
}
