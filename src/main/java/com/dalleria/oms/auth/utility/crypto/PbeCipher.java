/*
 * Encrypts and decrypts byte arrays with a CBC block cipher under a 16-byte key derived from a key
 * and salt, padding plaintext to whole 16-byte blocks. deriveKey hashes key plus salt repeatedly
 * with Sha1Digest and also sets the iv field according to mode, while pbkdf2 chains HmacSha1
 * outputs and leaves iv untouched. encryptPadded and decryptPadded derive through deriveKey, so
 * they set iv themselves. encryptRounds and decryptChecked use pbkdf2 and rely on iv having been
 * set earlier, by the byte[] constructor or a prior deriveKey call. Because iv and mode live on
 * the instance, calls on one object affect each other.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.oms.auth.command.SignCmdResponse;
import com.dalleria.oms.auth.storage2.KeyInfoColumns;

public class PbeCipher {
    /**
     * deriveKey accepts only MODE_CURRENT and MODE_LEGACY; any other mode value makes it throw
     * CryptoException.
     */
    public static final int MODE_CURRENT = 15;
    public static final int KEY_ROUNDS = 3;
    public static final int MODE_LEGACY = 4;
    public static final int ROUNDS_A = 12;
    public static final int ROUNDS_B = 13;
    /**
     * IV handed to CbcCipher; it is null after the no-argument constructor until deriveKey runs,
     * and each deriveKey call replaces it with a new array.
     */
    public byte[] iv;
    public int mode;

    public PbeCipher() {
        this.mode = MODE_CURRENT;
    }

    /**
     * Decrypts with a pbkdf2 key and the iv already stored, then checks the plaintext shape and
     * returns it without padding, or null when the check fails. Example: a 32-byte result that
     * starts with 0x30 and ends in twelve bytes of 12 yields its first 20 bytes.
     */
    public byte[] decryptChecked(byte[] data, byte[] key, byte[] salt, int iterations) throws CryptoException {
        Logger.dumpBytes(KeyInfoColumns.decodeString(""), data);
        Logger.logMessage(SignCmdResponse.decodeText(""));
        Logger.dumpBytes(KeyInfoColumns.decodeString(""), salt);
        Logger.logMessage(new StringBuilder().insert(0, SignCmdResponse.decodeText("")).append(iterations).toString());
        byte[] derivedKey = pbkdf2(key, salt, iterations, 16);
        byte[] ivBytes = this.iv;
        byte[] decrypted = new CbcCipher().decrypt(data, ivBytes, derivedKey);
        // The mask turns the last byte into 0..255 instead of a negative int, so it can serve as a
        // count.
        int padLength = decrypted[decrypted.length - 1] & 255;
        // plaintext must start with 0x30 and end with padLength bytes of value padLength
        boolean valid = decrypted[0] == 48;
        int index = 0;
        while (true) {
            // The loop stops at the first mismatch, so valid stays false once any check fails; a
            // padLength of 0 skips the loop and leaves only the first-byte check.
            if (!valid || index >= padLength) {
                break;
            }
            valid = decrypted[(decrypted.length - 1) - index] == ((byte) padLength);
            index++;
        }
        if (!valid) {
            Logger.logText(KeyInfoColumns.decodeString(""), SignCmdResponse.decodeText(""));
            return null;
        }
        byte[] plain = new byte[decrypted.length - padLength];
        System.arraycopy(decrypted, 0, plain, 0, plain.length);
        Logger.logMessage(KeyInfoColumns.decodeString(""));
        return plain;
    }

    /**
     * Applies the same checks as decryptChecked, but the key comes from deriveKey, which sets
     * this.iv before the next line reads it, and nothing is logged.
     */
    public byte[] decryptPadded(byte[] data, byte[] key, byte[] salt, int iterations) throws CryptoException {
        byte[] derivedKey = deriveKey(key, salt, iterations, 16);
        byte[] ivBytes = this.iv;
        byte[] decrypted = new CbcCipher().decrypt(data, ivBytes, derivedKey);
        int padLength = decrypted[decrypted.length - 1] & 255;
        // plaintext must start with 0x30 and end with padLength bytes of value padLength
        boolean valid = decrypted[0] == 48;
        int index = 0;
        while (true) {
            if (!valid || index >= padLength) {
                break;
            }
            valid = decrypted[(decrypted.length - 1) - index] == ((byte) padLength);
            index++;
        }
        if (!valid) {
            return null;
        }
        byte[] plain = new byte[decrypted.length - padLength];
        System.arraycopy(decrypted, 0, plain, 0, plain.length);
        return plain;
    }

    /**
     * Fixes the iteration count at 1024 for the deriveKey-based path; encryptDefault is the pbkdf2
     * counterpart.
     */
    public byte[] encryptDerivedDefault(byte[] data, byte[] key, byte[] salt) throws CryptoException {
        return encryptPadded(data, key, salt, 1024);
    }

    /**
     * Returns the first keyLength bytes of SHA-1 over key followed by salt, rehashed iterations -
     * 1 more times, and sets this.iv as a side effect that other methods depend on. An iterations
     * value of 0 or 1 gives a single hash. A keyLength above 20 is refused in both modes because
     * one SHA-1 digest has only 20 bytes.
     */
    public byte[] deriveKey(byte[] key, byte[] salt, int iterations, int keyLength) throws CryptoException {
        Logger.logMessage(KeyInfoColumns.decodeString(""));
        Logger.logMessage(SignCmdResponse.decodeText(""));
        Logger.dumpBytes(KeyInfoColumns.decodeString(""), salt);
        Logger.logMessage(new StringBuilder().insert(0, SignCmdResponse.decodeText("")).append(iterations).toString());
        if (keyLength > 20 && this.mode == MODE_LEGACY) {
            throw new CryptoException(KeyInfoColumns.decodeString(""));
        } else if (keyLength > 20 && this.mode == MODE_CURRENT) {
            throw new CryptoException(KeyInfoColumns.decodeString(""));
        } else {
            int currentMode = this.mode;
            if (currentMode == MODE_LEGACY || currentMode == MODE_CURRENT) {
                byte[] input = new byte[key.length + salt.length];
                System.arraycopy(key, 0, input, 0, key.length);
                System.arraycopy(salt, 0, input, key.length, salt.length);
                // Sha1Digest resets itself after each digest call, so this one instance can hash
                // again below without carrying earlier input.
                Sha1Digest sha1Digest = new Sha1Digest();
                byte[] digest = sha1Digest.digest(input);
                for (int round = 1; round < iterations; round++) {
                    digest = sha1Digest.digest(digest);
                }
                byte[] derived = new byte[keyLength];
                System.arraycopy(digest, 0, derived, 0, keyLength);
                int ivMode = this.mode;
                if (ivMode == MODE_LEGACY) {
                    this.iv = new byte[16];
                    // Legacy mode copies 16 bytes from a fixed decoded string, so this IV does not
                    // depend on key or salt; the string must yield at least 16 bytes or arraycopy
                    // throws.
                    byte[] fixedIv = KeyInfoColumns.decodeString("").getBytes();
                    System.arraycopy(fixedIv, 0, this.iv, 0, 16);
                } else if (ivMode == MODE_CURRENT) {
                    // IV is the SHA-1 of the last four digest bytes
                    byte[] seed = new byte[4];
                    System.arraycopy(digest, 16, seed, 0, 4);
                    byte[] ivDigest = sha1Digest.digest(seed);
                    this.iv = new byte[16];
                    System.arraycopy(ivDigest, 0, this.iv, 0, 16);
                } else {
                    throw new CryptoException(SignCmdResponse.decodeText(""));
                }
                Logger.logMessage(KeyInfoColumns.decodeString(""));
                Logger.logMessage(SignCmdResponse.decodeText(""));
                return derived;
            }
            throw new CryptoException(SignCmdResponse.decodeText(""));
        }
    }

    public byte[] encryptDefault(byte[] data, byte[] key, byte[] salt) throws CryptoException {
        return encryptRounds(data, key, salt, 1024);
    }

    public byte[] encryptPadded(byte[] data, byte[] key, byte[] salt, int iterations) throws CryptoException {
        byte[] derivedKey = deriveKey(key, salt, iterations, 16);
        byte[] ivBytes = this.iv;
        // Always adds 1 to 16 padding bytes, each equal to the count. Example: 20 bytes give 20 %
        // 16 = 4, so twelve bytes of 12 make 32. An exact 32 bytes get a full extra block of 16s,
        // making 48.
        int length = (16 - (data.length % 16)) + data.length;
        byte[] padded = new byte[length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int index = 0; index < length - data.length; index++) {
            padded[data.length + index] = (byte) (length - data.length);
        }
        byte[] encrypted = new CbcCipher().encrypt(padded, ivBytes, derivedKey);
        Logger.logMessage(KeyInfoColumns.decodeString(""));
        Logger.logMessage(SignCmdResponse.decodeText(""));
        Logger.dumpBytes(KeyInfoColumns.decodeString(""), salt);
        Logger.logMessage(new StringBuilder().insert(0, SignCmdResponse.decodeText("")).append(iterations).toString());
        // ivBytes is the same array as this.iv, and salt is the caller's array, so after this
        // zeroing both the stored IV and the caller's salt are all zeros. Encrypting again needs a
        // new deriveKey call and new salt contents.
        for (int index = 0; index < derivedKey.length; index++) {
            derivedKey[index] = 0;
        }
        for (int index = 0; index < ivBytes.length; index++) {
            ivBytes[index] = 0;
        }
        for (int index = 0; index < salt.length; index++) {
            salt[index] = 0;
        }
        Logger.dumpBytes(KeyInfoColumns.decodeString(""), derivedKey);
        Logger.dumpBytes(SignCmdResponse.decodeText(""), ivBytes);
        Logger.dumpBytes(KeyInfoColumns.decodeString(""), salt);
        Logger.logMessage(new StringBuilder().insert(0, SignCmdResponse.decodeText("")).append(0).toString());
        return encrypted;
    }

    /**
     * Pads like encryptPadded but keys with pbkdf2; iv is not derived here, so it must already
     * hold 16 bytes, and nothing is zeroed afterwards.
     */
    public byte[] encryptRounds(byte[] data, byte[] key, byte[] salt, int iterations) throws CryptoException {
        byte[] derivedKey = pbkdf2(key, salt, iterations, 16);
        byte[] ivBytes = this.iv;
        int length = (16 - (data.length % 16)) + data.length;
        byte[] padded = new byte[length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int index = 0; index < length - data.length; index++) {
            padded[data.length + index] = (byte) (length - data.length);
        }
        return new CbcCipher().encrypt(padded, ivBytes, derivedKey);
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Starts in legacy mode with the IV taken from the first 16 bytes of key; a shorter key makes
     * arraycopy throw, and a later deriveKey call replaces this IV.
     */
    public PbeCipher(byte[] key) {
        this.mode = MODE_LEGACY;
        this.iv = new byte[16];
        System.arraycopy(key, 0, this.iv, 0, this.iv.length);
    }

    /**
     * Builds the output from 20-byte blocks in the PBKDF2 layout. Each block starts from HmacSha1
     * over salt followed by a big-endian counter counting from 1, then XORs in rounds - 1 further
     * chained outputs. A rounds value below 2 keeps only the first output. A keyLength of 45 takes
     * blocks 1 and 2 whole and 5 bytes of block 3.
     */
    public byte[] pbkdf2(byte[] key, byte[] salt, int rounds, int keyLength) {
        int counter = 1;
        byte[] out = new byte[keyLength];
        // Holds the XOR accumulator for the current block; the first output overwrites it at the
        // start of each block, so it needs no reset between blocks.
        byte[] digest = new byte[20];
        int offset = 0;

        while (keyLength > 0) {
            byte[] counterBytes = new byte[4];
            counterBytes[0] = (byte) (counter >>> 24);
            counterBytes[1] = (byte) (counter >>> 16);
            counterBytes[2] = (byte) (counter >>> 8);
            counterBytes[3] = (byte) counter;
            counter++;

            byte[] block;
            HmacSha1 hmac = new HmacSha1(key);
            hmac.update(salt);
            hmac.update(counterBytes);
            block = hmac.finish();
            System.arraycopy(block, 0, digest, 0, 20);

            for (int round = 2; round <= rounds; round++) {
                hmac = new HmacSha1(key);
                hmac.update(block);
                // block keeps the previous output and becomes the next input, which chains the
                // rounds.
                System.arraycopy(hmac.finish(), 0, block, 0, 20);

                for (int k = 0; k < 20; k++) {
                    digest[k] ^= block[k];
                }
            }

            // The last block is truncated; a keyLength of 16 ends here after a single block.
            if (keyLength < 20) {
                System.arraycopy(digest, 0, out, offset, keyLength);
                offset += keyLength;
                keyLength = 0;
            } else {
                System.arraycopy(digest, 0, out, offset, 20);
                offset += 20;
                keyLength -= 20;
            }
        }

        return out;
    }
}
