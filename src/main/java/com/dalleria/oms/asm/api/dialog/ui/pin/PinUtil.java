/*
 * Manages an RSA key pair held in a keystore under a fixed alias, along with helpers that derive,
 * wrap and unwrap secret bytes for PIN handling. One shared instance, obtained through
 * getInstance, opens the keystore once and caches its alias list. createNewKeys and deleteKey
 * change the store and then re-read that cache, which isKeyExist consults. encryptSR and decryptSR
 * wrap and unwrap bytes such as those from makeSR with the key pair. getKey hashes a salt, fixed
 * strings and a caller hash into a key that encryptAndHash hands to OPCryptoHelper with the
 * serial. Most failures are logged and returned as null or false instead of being thrown.
 */
package com.dalleria.oms.asm.api.dialog.ui.pin;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.dalleria.common.crypto.OPCryptoHelper;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ByteUtils;
import com.dalleria.common.util.OPRandomKeyGenerator;
import com.dalleria.oms.asm.storage.SdReadWriter;
import com.dalleria.oms.auth.storage2.ImageHeaderColumns;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Singleton: the constructor is private and the instance lives in mInstance, so every caller
 * shares one keystore handle and one alias cache.
 */
public class PinUtil {

    private static final String CLASS_NAME = "PinUtil";
    /**
     * Alias under which createNewKeys generates the pair, deleteKey removes it and isKeyExist
     * looks for it; getKey also mixes these 14 bytes into its key material.
     */
    public static final String ENC_STR = "PinKeystoreRSA";

    /**
     * Shared by encryptSR and decryptSR, so the two must keep the same transformation. With PKCS#1
     * v1.5 padding and a 2048-bit key, the plaintext limit is 256 - 11 = 245 bytes; longer input
     * makes doFinal throw, and encryptSR turns that into null.
     */
    private final String CIPHER_TYPE = "RSA/ECB/PKCS1Padding";
    /**
     * AES-CBC needs a 16-byte IV; these 16 ASCII characters give 16 bytes from getBytes, so
     * encryption reuses the same IV on every call.
     */
    private static final String IV = "1234567890123456";
    /**
     * Snapshot of the keystore aliases rebuilt by refreshKeys. isKeyExist reads only this list, so
     * changes made to the store outside this class stay invisible until the next refresh.
     */
    private List<String> listKeyAlias;
    /**
     * Stays null if KeyStore.getInstance throws in the constructor; later keystore calls then fail
     * inside their own catch blocks.
     */
    private KeyStore keyStore;
    private Context mContext;

    /**
     * Read and written only inside the lock in getInstance.
     */
    private static PinUtil mInstance = null;

    /**
     * load(null) readies a keystore that has no backing stream; a KeyStore must be loaded before
     * its aliases or entries can be read. Exceptions are only logged, so construction still
     * finishes.
     */
    private PinUtil(Context context) {
        mContext = context;
        try {
            keyStore = KeyStore.getInstance(SdReadWriter.decodeString(""));
            keyStore.load(null);
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, "PinUtil", ImageHeaderColumns.decode("") + e.getMessage());
            OnePassLogger.e(CLASS_NAME, "PinUtil", SdReadWriter.decodeString(""));
        }
        // Runs even if loading failed; refreshKeys catches the resulting error and leaves the
        // alias list empty.
        refreshKeys();
    }

    /**
     * Narrowing cast keeps only the low 8 bits of each char: '1' (0x0031) becomes 0x31, but 'Ā'
     * (0x0100) becomes 0x00. A null array throws NullPointerException.
     */
    public static byte[] charArrayToByteArray(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    /**
     * Lazily builds the instance under a class-level lock, so two threads can't each construct
     * one. Only the first caller's context is kept; contexts passed later are ignored.
     */
    public static PinUtil getInstance(Context context) {
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
        synchronized (PinUtil.class) {
            if (mInstance == null) {
                mInstance = new PinUtil(context);
            }
        }
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
        return mInstance;
    }

    /**
     * Assigns a fresh list instead of clearing the old one. If enumeration fails partway, the list
     * holds the aliases read before the error.
     */
    private void refreshKeys() {
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
        listKeyAlias = new ArrayList<>();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                listKeyAlias.add(aliases.nextElement());
            }
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString("") + e.getMessage());
        }
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
    }

    /**
     * Zeroes the buffer in place so its secret bytes don't linger; null is ignored.
     */
    public static void initByteArray(byte[] bytes) {
        if (bytes != null)
            Arrays.fill(bytes, (byte) 0);
    }

    /**
     * Overwrites with 'C' rather than zero; null is ignored.
     */
    public static void initCharArray(char[] chars) {
        if (chars != null)
            Arrays.fill(chars, 'C');
    }

    public byte[] getKey(byte[] salt, byte[] hash) {
        // Buffer size is the sum of the salt, the three fixed strings and the caller's hash. For
        // example, a 32-byte salt and a 20-byte hash give 32 + 14 + 20 bytes plus the lengths of
        // the other two strings. A null salt or hash throws NullPointerException before anything
        // is copied.
        byte keyData[] = new byte[salt.length + ImageHeaderColumns.decode("").getBytes().length + ENC_STR.getBytes().length + SdReadWriter.decodeString("").getBytes().length + hash.length];
        int start = 0;

        // Pieces are laid down in a fixed order (salt, fixed string, ENC_STR, fixed string, hash),
        // with start tracking the next write offset. Reordering them changes every derived key.
        System.arraycopy(salt, 0, keyData, start, salt.length);
        start += salt.length;

        System.arraycopy(ImageHeaderColumns.decode("").getBytes(), 0, keyData, start, SdReadWriter.decodeString("").getBytes().length);
        start += ImageHeaderColumns.decode("").length();

        System.arraycopy(ENC_STR.getBytes(), 0, keyData, start, ENC_STR.getBytes().length);
        start += ENC_STR.toCharArray().length;

        System.arraycopy(SdReadWriter.decodeString("").getBytes(), 0, keyData, start, ImageHeaderColumns.decode("").length());
        start += SdReadWriter.decodeString("").length();

        System.arraycopy(hash, 0, keyData, start, hash.length);

        // ENC_STR alone contributes 14 bytes, so keyData is never empty and the result is a
        // 32-byte SHA-256 digest, whatever the input sizes.
        byte[] sKey = getSHA256Hash(keyData);
        // The concatenated secret is wiped once hashed; sKey is a separate array returned by
        // digest, so clearing keyData doesn't affect it.
        ByteUtils.clear(keyData);
        return sKey;
    }

    /**
     * Returns null for null or empty input, and for a platform without SHA-256; otherwise returns
     * 32 bytes.
     */
    public byte[] getSHA256Hash(byte[] bytes) {
        OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));

        if (bytes == null || bytes.length <= 0) {
            OnePassLogger.w(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            return null;
        }

        // Concatenating a byte array prints its type and identity hash, not its contents.
        OnePassLogger.i(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode("") + bytes);

        MessageDigest md = null;
        try {
            // A new MessageDigest per call keeps concurrent callers from sharing digest state.
            md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            OnePassLogger.e(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode("") + e.getMessage());
            OnePassLogger.e(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
        }
        OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
        OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));

        return null;
    }

    /**
     * Builds a new generator on each call and returns the bytes of the string from
     * nextNumberKey(32) in the platform default charset.
     */
    public byte[] makeSR() {
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));

        OPRandomKeyGenerator rkg = new OPRandomKeyGenerator();
        return rkg.nextNumberKey(32).getBytes();
    }

    /**
     * Returns null when sr or serial is null or empty, when key derivation yields nothing, or on
     * any exception; otherwise it returns OPCryptoHelper's ciphertext.
     */
    public byte[] encryptAndHash(byte[] sr, byte[] serial) {
        OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));

        if (sr == null || sr.length <= 0) {
            OnePassLogger.w(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            return null;
        }

        if (serial == null || serial.length <= 0) {
            OnePassLogger.w(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            return null;
        }

        byte[] encrypted = null;

        try {
            // sr acts as getKey's salt and serial as its hash, so the serial is used twice: once
            // in the derived key, and again as the second argument to encrypt. decryptHash passes
            // stored output back through OPCryptoHelper.decrypt with that same serial.
            byte[] deviceKey = getKey(sr, serial);
            if (deviceKey == null || deviceKey.length <= 0) {
                OnePassLogger.w(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
                OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
                return null;
            }
            OnePassLogger.i(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            if (deviceKey.length <= 0) {
                OnePassLogger.w(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
                OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
                return null;
            }
            encrypted = OPCryptoHelper.encrypt(deviceKey, serial);
            OPCryptoHelper.decrypt(encrypted, serial);

            if (encrypted == null) {
                OnePassLogger.w(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
                OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
                return null;
            }
            OnePassLogger.i(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode("") + e.getMessage());
            OnePassLogger.e(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            return null;
        }

        OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));

        return encrypted;
    }

    /**
     * AES/CBC/PKCS5Padding with the fixed IV. The key must be 16, 24 or 32 bytes, so a 32-byte
     * digest from getKey selects AES-256; any other length throws, and the catch turns that into
     * null. Padding rounds up to the next 16-byte block and always adds at least one byte, so a
     * 32-byte text encrypts to 48 bytes.
     */
    private static byte[] encryption(byte[] key, byte[] text) {
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));

        if (key == null || key.equals("")) {
            OnePassLogger.w(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return null;
        }

        if (text == null || text.equals("")) {
            OnePassLogger.w(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return null;
        }

        byte[] encrypted = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV.getBytes()));

            encrypted = cipher.doFinal(text);
            if (encrypted == null) {
                OnePassLogger.w(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
                encrypted = null;
            }
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString("") + e.getMessage());
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return null;
        }

        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
        return encrypted;
    }

    /**
     * alias must not be null, since it is dereferenced before the try; an empty alias or a null sr
     * returns null. A missing alias makes getCertificate or getEntry return null, and the
     * resulting NullPointerException is caught and returned as null.
     */
    public byte[] encryptSR(String alias, byte[] sr) {
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));

        if (alias.equals("")) {
            OnePassLogger.w(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return null;
        }

        if (sr == null) {
            OnePassLogger.w(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return null;
        }

        byte[] encrypted = null;
        try {
            PublicKey publicKey;
            // From API 28 the certificate is read straight from the store. Older versions go
            // through getEntry and a PrivateKeyEntry cast, which throws ClassCastException, caught
            // below, if the alias holds another kind of entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                publicKey = keyStore.getCertificate(alias).getPublicKey();
            } else {
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
            }

            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encrypted = cipher.doFinal(sr);

        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString("") + e.getMessage());
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return null;
        }

        return encrypted;
    }

    /**
     * Inverse of encryptSR: it needs the same alias and CIPHER_TYPE, and the input must be a full
     * RSA block, 256 bytes for a 2048-bit key. A null alias throws; an empty one, or an empty or
     * null sr, returns null.
     */
    public byte[] decryptSR(String alias, byte[] sr) {
        OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));

        if (alias.equals("")) {
            OnePassLogger.w(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            return null;
        }

        if (sr == null || sr.length <= 0) {
            OnePassLogger.w(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            return null;
        }

        byte[] decrypted = null;
        try {
            PrivateKey privateKey;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            } else {
                // Below API 28 a missing alias leaves entry null, so getPrivateKey throws
                // NullPointerException. The first catch handles that; both catches return null.
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }

            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            decrypted = cipher.doFinal(sr);

        } catch (NullPointerException e) {
            OnePassLogger.e(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode("") + e.getMessage());
            OnePassLogger.e(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            return null;
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode("") + e.getMessage());
            OnePassLogger.e(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
            return null;
        }

        return decrypted;
    }

    /**
     * Returns OPCryptoHelper.decrypt of hash under serial, or null for null inputs, a null result
     * or any exception.
     */
    public byte[] decryptHash(byte[] serial, byte[] hash) {
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
        if (serial == null || serial.equals("")) {
            OnePassLogger.w(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return null;
        }

        if (hash == null || hash.equals("")) {
            OnePassLogger.w(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return null;
        }

        byte[] decrypted = null;
        try {
            decrypted = OPCryptoHelper.decrypt(hash, serial);
            if (decrypted == null) {
                OnePassLogger.w(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
                decrypted = null;
            }
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString("") + e.getMessage());
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return null;
        }

        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
        return decrypted;
    }

    /**
     * Removes only the ENC_STR entry and then refreshes the cache, so isKeyExist reports false
     * afterwards. If deleteEntry throws, the refresh is skipped and the cache keeps the old alias.
     */
    public void deleteKey() {
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
        try {
            keyStore.deleteEntry(ENC_STR);
            refreshKeys();
        } catch (KeyStoreException e) {
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString("") + e.getMessage());
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString("") + e.getMessage());
        }
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
    }

    /**
     * Answers from the cached alias list, not from the keystore, so it reflects the last
     * refreshKeys call.
     */
    public boolean isKeyExist() {
        OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
        boolean rslt = listKeyAlias.contains(ENC_STR);
        OnePassLogger.i(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode("") + rslt);
        OnePassLogger.d(CLASS_NAME, SdReadWriter.decodeString(""), ImageHeaderColumns.decode(""));
        return rslt;
    }

    @SuppressWarnings({"deprecation"})
    public boolean createNewKeys(Context context) {
        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));

        try {
            if (!keyStore.containsAlias(ENC_STR)) {

                KeyPairGenerator generator;

                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // start and end are used only by the KitKat branch. A key created now is valid
                // until the same date 99 years later.
                end.add(Calendar.YEAR, 99);

                // for Marshmallow and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Builds a 2048-bit pair usable for encryption and decryption, restricted to
                    // the listed digests and paddings.
                    generator = KeyPairGenerator.getInstance("RSA", ImageHeaderColumns.decode(""));

                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                            ENC_STR,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, SdReadWriter.decodeString(""))
                            .setEncryptionPaddings(ImageHeaderColumns.decode(""))
                            .setKeySize(2048)
                            .setCertificateSubject(new X500Principal(SdReadWriter.decodeString("")))
                            .build();

                    generator.initialize(spec);

                }                // for KitKat up to Lollipop
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Legacy spec for API 19-22, which needs explicit certificate dates and a
                    // serial number (here 1).
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(ENC_STR)
                            .setKeyType("RSA")
                            .setKeySize(2048)
                            .setSubject(new X500Principal(ImageHeaderColumns.decode("")))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    generator = KeyPairGenerator.getInstance("RSA", SdReadWriter.decodeString(""));
                    generator.initialize(spec);
                } else {
                    // Below KitKat no generator exists, so generateKeyPair throws
                    // NullPointerException, which the catch turns into false.
                    generator = null;
                }

                // Generates Key with given spec and saves the key to Android Key Store
                generator.generateKeyPair();
            }
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString("") + e.getMessage());

            OnePassLogger.e(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
            return false;
        }
        // Runs only after success, so isKeyExist then sees the new alias.
        refreshKeys();
        OnePassLogger.i(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));

        OnePassLogger.d(CLASS_NAME, ImageHeaderColumns.decode(""), SdReadWriter.decodeString(""));
        return true;
    }

}
