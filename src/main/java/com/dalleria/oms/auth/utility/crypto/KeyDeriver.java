/*
 * Checks its inputs and hands them to a new PbeCipher's pbkdf2.
 */
package com.dalleria.oms.auth.utility.crypto;

/**
 * Derives a key from a secret and a salt with PBKDF2 (HMAC-SHA1), as {@link PbeCipher#pbkdf2} does.
 */
public class KeyDeriver {

    public byte[] deriveKey(byte[] secret, byte[] salt, int rounds, int keyLength) throws CryptoException {
        // Null inputs, zero rounds or a zero key length fail here, before any derivation starts.
        if (secret == null || salt == null || rounds < 1 || keyLength < 1) {
            throw new CryptoException("invalid key derivation input");
        }
        return new PbeCipher().pbkdf2(secret, salt, rounds, keyLength);
    }
}
