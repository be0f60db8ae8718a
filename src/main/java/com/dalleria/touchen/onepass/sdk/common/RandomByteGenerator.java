/*
 * Wraps one SecureRandom, created with the object and reused by every call, to return a new array
 * of random bytes of the length asked for.
 */
package com.dalleria.touchen.onepass.sdk.common;

import java.security.SecureRandom;

/**
 * 난수 바이트 생성
 */
public class RandomByteGenerator {

    private final SecureRandom random = new SecureRandom();

    public byte[] nextBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
