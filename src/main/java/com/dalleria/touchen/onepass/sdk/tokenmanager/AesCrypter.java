/*
 * Encrypts and decrypts byte arrays with a symmetric key by delegating to OPCryptoHelper, turning
 * any failure into an OPException with code 6094 for encryption or 6093 for decryption. When the
 * helper throws during decryption, a second attempt is made with a javax.crypto Cipher built from
 * the same key. The static decode and its alias unscramble undo a per-character XOR mask on
 * strings and share no state with the instance.
 */
package com.dalleria.touchen.onepass.sdk.tokenmanager;

import com.priretec.fido.uaf.application.SendUAFResponse;
import com.priretec.fido.uaf.metadata.CodeAccuracyDescriptor;
import com.dalleria.common.crypto.OPCryptoHelper;
import com.dalleria.common.error.OPException;
import com.dalleria.common.logger.OnePassLogger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 암호화를 위한 클래스
 */
public class AesCrypter {

    private static final String TAG = "OPAES";

    private final String algorithm = "AES";
    private int AESKeySize = 128;
    private final String Charset = "UTF-8";

    /**
     * AesCrypter 생성자(키사이즈 변경 필요시 사용)
     *
     * @param keysize AES 키 사이즈
     */
    public AesCrypter(int keysize) {
        AESKeySize = keysize;
    }

    /**
     * AesCrypter 디폴트 생성자(키사이즈 128)
     */
    public AesCrypter() {
    }

    /**
     * 문자열의 각 문자를 끝에서부터 번갈아 0x52, 0x2f 로 XOR 하여 복원한다.
     */
    public static String decode(String s) {
        // The masks go by distance from the end, not the start: for length 3, indices 2 and 0 take
        // 0x52 and index 1 takes 0x2f; for length 2, index 1 takes 0x52 and index 0 takes 0x2f.
        int length = s.length();
        char[] chars = new char[length];
        int i = length - 1;
        while (i >= 0) {
            char current = s.charAt(i);
            int previous = i - 1;
            chars[i] = (char) (current ^ 0x52);
            if (previous < 0) {
                break;
            }
            i -= 2;
            chars[previous] = (char) (s.charAt(previous) ^ 0x2f);
        }
        return new String(chars);
    }

    /**
     * AES 암호화
     *
     * @param plainText 원문
     * @param key       대칭키
     * @return 암호문
     */
    public byte[] encrypt(byte[] plainText, byte[] key)
            throws OPException {
        OnePassLogger.d(TAG, SendUAFResponse.decode(""), CodeAccuracyDescriptor.decode(""));
        byte[] enc = null;
        try {
            enc = OPCryptoHelper.encrypt(plainText, key);
        } catch (Exception e) {
            OnePassLogger.e(TAG, SendUAFResponse.decode(""), CodeAccuracyDescriptor.decode("") + e.getMessage());
            throw new OPException(e.getMessage(), 6094);
        }

        OnePassLogger.d(TAG, SendUAFResponse.decode(""), CodeAccuracyDescriptor.decode(""));
        return enc;
    }

    /**
     * AES 복호화
     *
     * @param cipherText 암호문
     * @param key        대칭키
     * @return 원문
     */
    public byte[] decrypt(byte[] cipherText, byte[] key)
            throws OPException {
        OnePassLogger.d(TAG, SendUAFResponse.decode(""), CodeAccuracyDescriptor.decode(""));

        byte[] decrypted = null;

        try {
            decrypted = OPCryptoHelper.decrypt(cipherText, key);
        } catch (Exception e) {
            // 기본 복호화 실패 시 Cipher 로 직접 복호화
            try {
                // The key bytes serve directly as the AES key, so their length must suit the
                // cipher; if this attempt also fails, OPException 6093 is thrown.
                SecretKeySpec skeySpec = new SecretKeySpec(key, algorithm);
                Cipher cipher = Cipher.getInstance(SendUAFResponse.decode(""));
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                decrypted = cipher.doFinal(cipherText);
            } catch (Exception e2) {
                OnePassLogger.e(TAG, CodeAccuracyDescriptor.decode(""), SendUAFResponse.decode("") + e2.getMessage());
                throw new OPException(e.getMessage(), 6093);
            }
        }

        OnePassLogger.d(TAG, CodeAccuracyDescriptor.decode(""), SendUAFResponse.decode(""));

        return decrypted;

    }

    public static String unscramble(String s) {
        return decode(s);
    }
}
