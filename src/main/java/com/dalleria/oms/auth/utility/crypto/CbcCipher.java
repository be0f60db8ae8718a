/*
 * Thin AES-CBC wrapper over javax.crypto. Both directions share run, which checks for null input
 * and turns any failure into a CryptoException.
 */
package com.dalleria.oms.auth.utility.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode without padding: the callers pad and unpad the data themselves.
 * Arguments in the order of the callers in the build: data, IV, key.
 */
public class CbcCipher {

    public byte[] encrypt(byte[] data, byte[] iv, byte[] key) throws CryptoException {
        return run(Cipher.ENCRYPT_MODE, data, iv, key);
    }

    public byte[] decrypt(byte[] data, byte[] iv, byte[] key) throws CryptoException {
        return run(Cipher.DECRYPT_MODE, data, iv, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] iv, byte[] key) throws CryptoException {
        if (data == null || iv == null || key == null) {
            throw new CryptoException("missing data, IV or key");
        }
        try {
            // NoPadding means data must be a whole number of 16-byte blocks and the IV must be 16
            // bytes long, or init or doFinal throws.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Only the message survives; the original exception is not kept as a cause.
            throw new CryptoException(e.getMessage());
        }
    }
}
