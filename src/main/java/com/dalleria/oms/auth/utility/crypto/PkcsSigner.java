/*
 * Produces signatures through native PKCS#1 calls in KSNative. Each method derives a digest with
 * Signer from the salt joined with a decoded suffix and the seed. The native call writes into a
 * 512-byte buffer, and the method returns the first keySize bytes. The boolean selects the native
 * variant with or without hash, and signToString Base64-encodes the signWithHash result.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.oms.asm.FieldSeparators;
import com.dalleria.oms.asm.store.StoreKeys;

public class PkcsSigner {
    public static byte[] signRaw(byte[] data, String salt, byte[] seed, int keySize, boolean useKsNative) throws Exception {
        byte[] pad = ByteUtil.toBytes(new StringBuilder().insert(0, salt).append(FieldSeparators.decode("")).toString());
        byte[] digest = new Signer().configure(pad, seed).digest();
        // 512 bytes covers a 4096-bit key; a keySize above 512 makes the copy below throw.
        byte[] signature = new byte[512];
        int result;
        if (useKsNative) {
            result = KSNative.nativePkcs1SignOtherWithHash(signature, data, data.length, digest, digest.length, keySize);
        } else {
            result = KSNative.nativePkcs1SignOther(signature, data, data.length, digest, digest.length, keySize);
        }
        // A negative native result counts as an error, and its code is appended to the exception
        // message.
        if (result < 0)
            throw new Exception(new StringBuilder().insert(0, StoreKeys.decode("")).append(result).toString());

        // Only the first keySize bytes are kept, for example 256 for a 2048-bit key.
        byte[] trimmed = new byte[keySize];
        System.arraycopy(signature, 0, trimmed, 0, keySize);

        return trimmed;
    }

    public static byte[] signWithHash(byte[] data, String salt, byte[] seed, int keySize, boolean useKsNative) throws Exception {
        byte[] pad = ByteUtil.toBytes(new StringBuilder().insert(0, salt).append(StoreKeys.decode("")).toString());
        byte[] digest = new Signer().configure(pad, seed).digest();
        byte[] signature = new byte[512];
        int result;
        if (useKsNative) {
            result = KSNative.nativePkcs1SignWithHash(signature, data, data.length, digest, digest.length, keySize);
        } else {
            result = KSNative.nativePkcs1Sign(signature, data, data.length, digest, digest.length, keySize);
        }
        if (result < 0)
            throw new Exception(new StringBuilder().insert(0, FieldSeparators.decode("")).append(result).toString());

        Logger.log(StoreKeys.decode(""));

        byte[] trimmed = new byte[keySize];
        System.arraycopy(signature, 0, trimmed, 0, keySize);

        return trimmed;
    }

    public static String signToString(byte[] data, String salt, byte[] seed, int keySize, boolean useKsNative) throws Exception {
        byte[] result = signWithHash(data, salt, seed, keySize, useKsNative);
        byte[] encoded = Base64Codec.encode(result);
        String out = new String(encoded);

        return out;
    }
}
