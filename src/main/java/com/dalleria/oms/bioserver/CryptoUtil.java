/*
 * Encrypts request data with AES and encrypts the AES key with an RSA public key.
 * setServerPublicKey must run before wrapKey, which otherwise throws IllegalStateException. The
 * key is held in a static field shared by all callers and is parsed again on every wrapKey call.
 */
package com.dalleria.oms.bioserver;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 바이오 서버 요청 암호화: 요청 데이터는 임시 AES-128 키로 암호화하고,
 * 그 키는 서버 공개키(RSA)로 감싼다.
 */
public class CryptoUtil {

    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static byte[] serverPublicKey = null;

    /**
     * 바이오 서버의 공개키 설정 (X.509 SubjectPublicKeyInfo DER)
     */
    public static void setServerPublicKey(byte[] encodedPublicKey) {
        // The array is kept by reference, not copied, so changing it later changes the key that is
        // used.
        serverPublicKey = encodedPublicKey;
    }

    public static byte[] generateBytes(int length) {
        byte[] bytes = new byte[length];
        // generateBytes(16) yields a fresh AES-128 key for encrypt.
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    public static byte[] wrapKey(byte[] key) throws Exception {
        if (serverPublicKey == null) {
            throw new IllegalStateException("bio server public key not set");
        }
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(serverPublicKey));
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(key);
    }
}
