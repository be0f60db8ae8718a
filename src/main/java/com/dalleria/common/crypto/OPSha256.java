/*
 * Returns a new 32-byte array per call; if the platform lacks SHA-256, the checked exception is
 * rethrown as an unchecked IllegalStateException.
 */
package com.dalleria.common.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest.
 */
public class OPSha256 {

    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
