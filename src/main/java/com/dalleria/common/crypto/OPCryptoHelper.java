/*
 * Each call builds its own Cipher, so no cipher state is shared between calls; the key must be 16,
 * 24 or 32 bytes, or init throws InvalidKeyException.
 */
package com.dalleria.common.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 암복호화 (키를 그대로 AES 키로 쓰고 IV 없이, PKCS#5 패딩)
 */
public class OPCryptoHelper {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * The output length is the input rounded up to the next multiple of 16, with a full extra
     * block on exact multiples: 20 bytes give 32, and 16 bytes also give 32.
     */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
