/*
 * UAF algorithm numbers 1 to 6 are routed to one of three key helpers by the range checks below,
 * and each signature is given in the raw or DER form the number names. A key comes from
 * generateKeyPair or toPrivateKey and then goes to sign, while wrapWithPublicKey renders the
 * public half. One shared SecureRandom supplies tokens and IVs. SHA-256 and HMAC-SHA256 hash, and
 * encrypt and decrypt seal data with AES-GCM under a key hashed from the wrap key. Library
 * failures surface as the unchecked TlvException carrying only their message, so the cause is
 * dropped.
 */
package com.priretec.fido.crypto;

import com.priretec.fido.error.ProtocolException2;
import com.priretec.fido.error.TlvException;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The authenticator's crypto calls: random bytes, the UAF key pairs and signatures (through
 * {@link EcdsaUtil}, {@link EcdsaSignatures} and {@link RsaKeyUtils}, chosen by the UAF algorithm
 * number), hashes and the wrap-key cipher of the key handles and stored secrets.
 */
public class SecureRandomSource {

    // UAF signature algorithms
    private static final short SECP256R1_ECDSA_SHA256_RAW = 1;
    private static final short SECP256R1_ECDSA_SHA256_DER = 2;
    private static final short RSASSA_PSS_SHA256_RAW = 3;
    private static final short RSASSA_PSS_SHA256_DER = 4;
    private static final short SECP256K1_ECDSA_SHA256_RAW = 5;
    private static final short SECP256K1_ECDSA_SHA256_DER = 6;

    // UAF public key encodings
    private static final short ECC_X962_RAW = 0x100;
    private static final short ECC_X962_DER = 0x101;
    private static final short RSA_2048_RAW = 0x102;
    private static final short RSA_2048_DER = 0x103;

    private static final int TOKEN_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    /**
     * This is also the GCM tag length: 128 bits add 16 bytes to each cipher text, and decrypt's
     * minimum length counts them.
     */
    private static final int TAG_BITS = 128;

    /**
     * One instance, made when the class loads, serves every token and IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void fillRandom(byte[] out) throws TlvException {
        // Fills the whole buffer whatever its length; a zero-length buffer is left as it is.
        if (out == null) {
            throw new TlvException("no buffer for random bytes");
        }
        RANDOM.nextBytes(out);
    }

    public static void fill(byte[] out) throws TlvException {
        fillRandom(out);
    }

    public static byte[] generateRandomBytes() throws TlvException {
        // Tokens are always 32 random bytes.
        byte[] out = new byte[TOKEN_LENGTH];
        fillRandom(out);
        return out;
    }

    public static byte[] generate() throws ProtocolException2 {
        // Same 32-byte token as generateRandomBytes, but it uses RANDOM directly because the
        // buffer is its own.
        byte[] out = new byte[TOKEN_LENGTH];
        RANDOM.nextBytes(out);
        return out;
    }

    private static boolean isRsa(short algorithm) {
        return algorithm == RSASSA_PSS_SHA256_RAW || algorithm == RSASSA_PSS_SHA256_DER;
    }

    private static boolean isK1(short algorithm) {
        return algorithm == SECP256K1_ECDSA_SHA256_RAW || algorithm == SECP256K1_ECDSA_SHA256_DER;
    }

    private static void checkAlgorithm(short algorithm) throws TlvException {
        // Accepts 1 to 6 inclusive, so 0 and 7 are rejected, and so are the public key encoding
        // numbers 0x100 to 0x103 if they are passed here by mistake.
        if (algorithm < SECP256R1_ECDSA_SHA256_RAW || algorithm > SECP256K1_ECDSA_SHA256_DER) {
            throw new TlvException("unsupported algorithm " + algorithm);
        }
    }

    public static KeyPair generateKeyPair(short algorithm) throws TlvException {
        checkAlgorithm(algorithm);
        // RSA (3, 4) is tested first, then secp256k1 (5, 6); only 1 and 2 remain to reach
        // EcdsaUtil.
        if (isRsa(algorithm)) {
            return RsaKeyUtils.generateKeyPair();
        }
        if (isK1(algorithm)) {
            return EcdsaSignatures.generateKeyPair();
        }
        return EcdsaUtil.generateKeyPair();
    }

    /** The public key in the UAF encoding asked for. */
    public static byte[] wrapWithPublicKey(PublicKey publicKey, short encoding, short algorithm) throws TlvException {
        if (publicKey == null) {
            throw new TlvException("no public key");
        }
        // For both DER encodings the key's standard encoding goes out as is. algorithm matters
        // only for ECC_X962_RAW, where 5 and 6 go to EcdsaSignatures and every other number, even
        // out of range, goes to EcdsaUtil. Encoding and algorithm are never checked against each
        // other.
        switch (encoding) {
            case ECC_X962_DER:
            case RSA_2048_DER:
                return publicKey.getEncoded();
            case ECC_X962_RAW:
                if (isK1(algorithm)) {
                    return EcdsaSignatures.extractPublicKeyBits(publicKey.getEncoded());
                }
                return EcdsaUtil.extractPublicKeyBytes(publicKey.getEncoded());
            case RSA_2048_RAW:
                return RsaKeyUtils.decodeSignature(publicKey.getEncoded());
            default:
                throw new TlvException("unsupported public key encoding " + encoding);
        }
    }

    public static PrivateKey toPrivateKey(byte[] encoded, short algorithm) throws TlvException {
        // The algorithm is checked before the null test, so a bad number wins over a missing key
        // in the error message.
        checkAlgorithm(algorithm);
        if (encoded == null) {
            throw new TlvException("no private key");
        }
        if (isRsa(algorithm)) {
            return RsaKeyUtils.decodePrivateKey(encoded);
        }
        if (isK1(algorithm)) {
            return EcdsaSignatures.parsePrivateKey(encoded);
        }
        return EcdsaUtil.decodePrivateKey(encoded);
    }

    /** The signature of data in the form the UAF algorithm names (raw r|s or DER). */
    public static byte[] sign(PrivateKey key, byte[] data, short algorithm) throws TlvException {
        // Trace for algorithm 1: it is not RSA and not 5 or 6, so EcdsaUtil.signData yields DER,
        // which becomes raw r|s because algorithm is 1; for algorithm 2 the same DER is returned
        // unchanged.
        checkAlgorithm(algorithm);
        if (key == null || data == null) {
            throw new TlvException("no key or data to sign");
        }
        if (isRsa(algorithm)) {
            return RsaKeyUtils.sign(data, key);
        }
        if (isK1(algorithm)) {
            byte[] der = EcdsaSignatures.sign(data, key);
            // Only 5 converts to raw; 6 returns the DER as signed.
            return algorithm == SECP256K1_ECDSA_SHA256_RAW ? EcdsaSignatures.derToRawSignature(der) : der;
        }
        byte[] der = EcdsaUtil.signData(data, key);
        return algorithm == SECP256R1_ECDSA_SHA256_RAW ? EcdsaUtil.derToRawSignature(der) : der;
    }

    public static byte[] signData(PrivateKey key, byte[] data, short algorithm) throws TlvException {
        return sign(key, data, algorithm);
    }

    /** The attestation key as the signer takes it: PKCS#8 for ECDSA, the bare key for RSA. */
    public static byte[] deriveKey(byte[] keyMaterial, short algorithm) throws TlvException {
        // Only RSA material is reshaped; for ECDSA the same array is returned, not a copy.
        checkAlgorithm(algorithm);
        if (keyMaterial == null) {
            throw new TlvException("no attestation key");
        }
        if (isRsa(algorithm)) {
            return RsaKeyUtils.normalizePrivateKey(keyMaterial);
        }
        return keyMaterial;
    }

    /** Signs data with the attestation key from {@link #deriveKey}. */
    public static byte[] encryptData(byte[] key, byte[] data, short algorithm) throws TlvException {
        // The key is parsed again on every call before signing, so the algorithm is checked twice.
        return sign(toPrivateKey(key, algorithm), data, algorithm);
    }

    public static byte[] digest(byte[] data) throws TlvException {
        if (data == null) {
            throw new TlvException("nothing to hash");
        }
        try {
            // Always 32 bytes out, and empty input is accepted.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new TlvException(e.getMessage());
        }
    }

    /** The hash of a transaction text as it goes into an assertion. */
    public static byte[] decode(byte[] data) throws TlvException {
        // Identical to digest: the 32-byte SHA-256 of data.
        return digest(data);
    }

    /** A keyed hash (HMAC-SHA256) of data. */
    public static byte[] transform(byte[] data, byte[] key) throws TlvException {
        // An empty key is refused here, but empty data is allowed and still gives a 32-byte MAC.
        if (data == null || key == null || key.length == 0) {
            throw new TlvException("no data or key");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new TlvException(e.getMessage());
        }
    }

    /** Encrypts data under a wrap key: IV followed by the AES-GCM cipher text. */
    public static byte[] encrypt(byte[] wrapKey, byte[] data) throws TlvException {
        if (data == null) {
            throw new TlvException("nothing to encrypt");
        }
        try {
            // A fresh IV for each call means the same data seals differently each time; reusing an
            // IV under one key would break GCM. Sealing 32 bytes gives 12 + 32 + 16 = 60 bytes.
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(wrapKey), new GCMParameterSpec(TAG_BITS, iv));
            byte[] body = cipher.doFinal(data);
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (TlvException e) {
            // A TlvException from aesKey is rethrown as is, so the generic catch below does not
            // wrap it a second time.
            throw e;
        } catch (Exception e) {
            throw new TlvException(e.getMessage());
        }
    }

    /** Reverses {@link #encrypt}; fails when the data was not sealed under this wrap key. */
    public static byte[] decrypt(byte[] wrapKey, byte[] sealed) throws TlvException {
        // 28 bytes is the smallest sealed form: a 12-byte IV plus a 16-byte tag, which is exactly
        // what empty data seals to.
        if (sealed == null || sealed.length < IV_LENGTH + TAG_BITS / 8) {
            throw new TlvException("sealed data too short");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes. A wrong key or altered bytes fail the tag
            // check in doFinal, and that failure is rethrown as TlvException.
            cipher.init(Cipher.DECRYPT_MODE, aesKey(wrapKey), new GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH));
            return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
        } catch (TlvException e) {
            throw e;
        } catch (Exception e) {
            throw new TlvException(e.getMessage());
        }
    }

    /** The secret sealed in data under key, as {@link #decrypt}. */
    public static byte[] deriveValue(byte[] key, byte[] data) throws TlvException {
        // Same result as decrypt; key is the wrap key that data was sealed under.
        return decrypt(key, data);
    }

    public static X509Certificate parseCertificate(byte[] der) throws TlvException {
        if (der == null) {
            throw new TlvException("no certificate");
        }
        try {
            // A new factory per call; bytes that do not parse as X.509 end in TlvException.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new TlvException(e.getMessage());
        }
    }

    private static SecretKeySpec aesKey(byte[] wrapKey) throws TlvException {
        if (wrapKey == null || wrapKey.length == 0) {
            throw new TlvException("no wrap key");
        }
        // SHA-256 turns any non-empty wrap key into 32 bytes, so AES-256 is used even for a
        // 16-byte wrap key. The same wrap key always gives the same AES key, which is what lets
        // decrypt undo encrypt.
        return new SecretKeySpec(digest(wrapKey), "AES");
    }
}
