/*
 * Keeps an RSA key pair in the Android Keystore under one of two fixed aliases, and encrypts or
 * decrypts byte arrays with it or with keys passed in as encoded bytes. Each constructor picks the
 * alias, loads the keystore and calls ensureKeyPair, so an entry normally exists before
 * getPublicKey2 or getPrivateKey2 read it back; encrypt and decryptWithPrivateKey are built on
 * those two readers. regenerateKeyPair works apart from the alias and makes a signing key named
 * after a key ID. Failures are logged and mostly turned into OPException with a code per
 * operation: 6074 decrypt, 6075 encrypt, 6076 delete, 6077 private key read, 6078 public key read.
 */
package com.dalleria.touchen.onepass.sdk.tokenmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.priretec.fido.uaf.processor.RegReq;
import com.dalleria.common.error.OPException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.utility.crypto.HexCodec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class OPKeyStoreHandler {
    private static final String logTag = "OPKeyStoreHandler";
    private static final String providerName = "AndroidKeyStore";
    /**
     * Set in the static block at the end of the class: true on API 23 (M) or later. ensureKeyPair
     * uses it to pick KeyGenParameterSpec there and the older KeyPairGeneratorSpec below it.
     */
    private static final boolean supportsKeyGenSpec;

    private final String defaultAlias = "onepassalias";
    private final String biometricAlias = "onepassbioalias";
    /**
     * Keystore entry name used by every instance key method except regenerateKeyPair. It is set
     * only in the constructors, so one instance always works on one entry.
     */
    private String alias = defaultAlias;

    private Context context;
    /**
     * Loaded in the constructor and read by ensureKeyPair and getPrivateKey2. regenerateKeyPair
     * replaces it with a freshly loaded instance. getPublicKey2 and deleteKey open their own
     * instance instead.
     */
    private KeyStore keyStore;

    public OPKeyStoreHandler(Context context) {
        OnePassLogger.d(logTag, logTag, MetadataStatement.d(""));
        this.context = context;
        try {
            // The AndroidKeyStore provider is loaded with a null parameter because it takes no
            // stream or password. Each failure below is only logged, and construction still goes
            // on to ensureKeyPair.
            keyStore = KeyStore.getInstance(providerName);
            keyStore.load(null);
        } catch (KeyStoreException kse) {
            OnePassLogger.e(logTag, logTag, RegReq.d("") + kse.getMessage());
        } catch(CertificateException ce) {
            OnePassLogger.e(logTag, logTag, MetadataStatement.d("") + ce.getMessage());
        } catch(NoSuchAlgorithmException nsae) {
            OnePassLogger.e(logTag, logTag, RegReq.d("") + nsae.getMessage());
        } catch(IOException ie) {
            OnePassLogger.e(logTag, logTag, MetadataStatement.d("") + ie.getMessage());
        }
        // The boolean result is discarded. If generation fails, that shows only in the log here
        // and later as an OPException when a key is read.
        ensureKeyPair();
        OnePassLogger.d(logTag, logTag, RegReq.d(""));
    }

    /**
     * isBioAuth selects biometricAlias instead of defaultAlias. The two aliases name separate
     * entries, so both key pairs can exist side by side on one device.
     */
    public OPKeyStoreHandler(Context context, boolean isBioAuth) {
        OnePassLogger.d(logTag, logTag, RegReq.d(""));
        OnePassLogger.i(logTag, logTag, MetadataStatement.d(""));
        this.context = context;
        if(isBioAuth) {
            alias = biometricAlias;
        } else {
            alias = defaultAlias;
        }
        try {
            keyStore = KeyStore.getInstance(providerName);
            keyStore.load(null);
        } catch (KeyStoreException kse) {
            OnePassLogger.e(logTag, logTag, RegReq.d("") + kse.getMessage());
        } catch(CertificateException ce) {
            OnePassLogger.e(logTag, logTag, MetadataStatement.d("") + ce.getMessage());
        } catch(NoSuchAlgorithmException nsae) {
            OnePassLogger.e(logTag, logTag, RegReq.d("") + nsae.getMessage());
        } catch(IOException ie) {
            OnePassLogger.e(logTag, logTag, MetadataStatement.d("") + ie.getMessage());
        }
        ensureKeyPair();
        OnePassLogger.d(logTag, logTag, RegReq.d(""));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean ensureKeyPair() {
        OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
        try {
            OnePassLogger.i(logTag, RegReq.d(""), MetadataStatement.d(""));
            if (!keyStore.containsAlias(alias)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // Only the legacy spec uses these dates. For example, a key created now gets a
                // certificate valid from now until the same moment 99 years later.
                end.add(Calendar.YEAR, 99);

                KeyPairGenerator kpg;
                if (supportsKeyGenSpec) {
                    OnePassLogger.i(logTag, RegReq.d(""), MetadataStatement.d(""));
                    // API 23+ path: the key may both encrypt and decrypt and is 2048 bits. The
                    // provider builds the certificate with the given subject, so no dates or
                    // serial are set here.
                    kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, providerName);
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                            alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, RegReq.d(""))
                            .setEncryptionPaddings(MetadataStatement.d(""))
                            .setKeySize(2048)
                            .setCertificateSubject(new X500Principal(RegReq.d("")))
                            .build();
                    kpg.initialize(spec);
                } else {
                    OnePassLogger.i(logTag, MetadataStatement.d(""), RegReq.d(""));
                    // The legacy builder needs the Context and an explicit subject, serial number
                    // and validity window, since it creates the self-signed certificate itself.
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setKeyType(KeyProperties.KEY_ALGORITHM_RSA)
                            .setKeySize(2048)
                            .setSubject(new X500Principal(MetadataStatement.d("")))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, providerName);
                    kpg.initialize(spec);
                }
                // The generated pair is stored in the keystore under alias as a side effect. The
                // returned KeyPair is dropped because the readers fetch the entry by alias later.
                kpg.generateKeyPair();
                OnePassLogger.i(logTag, RegReq.d(""), MetadataStatement.d(""));
                OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
                return true;
            }
            OnePassLogger.i(logTag, RegReq.d(""), MetadataStatement.d(""));
            OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
            return true;
        } catch (Exception e) {
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getMessage());
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getCause());
            OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
            return false;
        }
    }

    /**
     * Creates a fresh RSA signing key whose alias is the hex string HexCodec makes from keyID. Any
     * old entry with that alias is deleted first, so a call replaces the key rather than failing.
     * Algorithm and I/O errors escape as RuntimeException. Keystore and provider errors are logged
     * and the method returns null.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public KeyPair regenerateKeyPair(byte[] keyID) {
        OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
        try {
            String realKeyId = HexCodec.toHexLower(keyID);
            if(keyStore.containsAlias(realKeyId)) {
                keyStore.deleteEntry(realKeyId);
            }
            // Replaces the shared field, so getPrivateKey2 and ensureKeyPair on this instance use
            // this new keystore object from now on.
            keyStore = KeyStore.getInstance(providerName);
            keyStore.load(null);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, providerName);
            // The key can only sign with SHA-256 and is 2048 bits with public exponent F4 (65537).
            // Each use needs the user to authenticate first.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(realKeyId, KeyProperties.PURPOSE_SIGN)
                    .setUserAuthenticationRequired(true)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
            // setInvalidatedByBiometricEnrollment exists only from API 24, so the key is tied to
            // the enrolled biometrics there and not on API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(true);
            }
            KeyGenParameterSpec keyGenParameterSpec = builder.build();
            kpg.initialize(keyGenParameterSpec);
            OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
            return kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getMessage());
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getMessage());
        } catch (NoSuchProviderException e) {
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getMessage());
        }
        OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
        return null;
    }

    /**
     * Reads the public key from the certificate of the entry at alias, using its own freshly
     * loaded keystore. A missing entry makes getEntry return null, the chained call then throws,
     * and any such failure becomes OPException 6078. No throws clause is declared; the outer catch
     * hands that checked exception on through rethrowUnchecked.
     */
    public RSAPublicKey getPublicKey2() {
        try {
            OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
            RSAPublicKey pubKey = null;
            try {
                OnePassLogger.i(logTag, MetadataStatement.d(""), RegReq.d(""));
                KeyStore ks = KeyStore.getInstance(providerName);
                ks.load(null);
                OnePassLogger.i(logTag, MetadataStatement.d(""), RegReq.d("") + alias);
                pubKey = (RSAPublicKey)((KeyStore.PrivateKeyEntry) ks.getEntry(alias, null)).getCertificate().getPublicKey();
            } catch(Exception e) {
                OnePassLogger.e(logTag, MetadataStatement.d(""), RegReq.d("") + e.getMessage());
                OnePassLogger.e(logTag, MetadataStatement.d(""), RegReq.d("") + e.getCause());
                OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
                throw new OPException(e.getMessage(), 6078);
            }
            // A null key only gets a log line and is returned as is.
            if(pubKey == null) {
                OnePassLogger.i(logTag, MetadataStatement.d(""), RegReq.d(""));
            }
            OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
            return pubKey;
        } catch (Throwable t) {
            // passes the checked OPException on without declaring it
            throw rethrowUnchecked(t);
        }
    }

    /**
     * On API 28+ it asks the shared keystore for the key directly. On older releases it reads the
     * entry and returns null when the entry is missing or is not a private key entry. On 28+ a
     * missing alias also gives null, because getKey returns null. Exceptions become OPException
     * 6077.
     */
    public PrivateKey getPrivateKey2() throws OPException {
        OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
        PrivateKey privateKey = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            } else {
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    OnePassLogger.w(logTag, MetadataStatement.d(""), RegReq.d(""));
                    OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
                    return null;
                }
                KeyStore.PrivateKeyEntry privateKeyEntry = ((KeyStore.PrivateKeyEntry) entry);
                privateKey = privateKeyEntry.getPrivateKey();
            }
        } catch (Exception e) {
            OnePassLogger.e(logTag, MetadataStatement.d(""), RegReq.d("") + e.getMessage());
            OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
            throw new OPException(e.getMessage(), 6077);
        }
        OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
        return privateKey;
    }

    /**
     * The key is fetched before the input check, so a missing key throws even when the input is
     * empty. Null or empty input otherwise returns null. getPublicKey2's OPException 6078 is
     * caught here and rethrown as 6075 with the same message. A single doFinal on RSA handles one
     * block only, so input longer than a 2048-bit key allows after padding fails the same way.
     */
    public byte[] encrypt(byte[] input) throws OPException {
        OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
        byte[] output = null;
        try {
            RSAPublicKey pubKey = getPublicKey2();
            if(input == null || input.length <= 0) {
                OnePassLogger.w(logTag, MetadataStatement.d(""), RegReq.d(""));
                OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
                return null;
            }
            Cipher cipher = Cipher.getInstance(MetadataStatement.d(""));
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            output = cipher.doFinal(input);
        } catch(Exception e) {
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getMessage());
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getCause());
            OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
            throw new OPException(e.getMessage(), 6075);
        }
        OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
        return output;
    }

    /**
     * The specific OPException catch has to come before the general one, or Java rejects it as
     * unreachable. It passes a 6077 from getPrivateKey2 through unchanged. If getPrivateKey2
     * returns null, cipher.init fails and surfaces as 6074, as do all other errors. There is no
     * null or empty input check here.
     */
    public byte[] decryptWithPrivateKey(byte[] input) throws OPException {
        OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
        byte[] output = null;
        try {
            PrivateKey pk = getPrivateKey2();
            Cipher cipher = Cipher.getInstance(MetadataStatement.d(""));
            cipher.init(Cipher.DECRYPT_MODE, pk);
            output = cipher.doFinal(input);
        } catch (OPException oe) {
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + oe.getMessage());
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + oe.getCause());
            OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
            throw oe;
        } catch(Exception e) {
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getMessage());
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getCause());
            OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
            throw new OPException(e.getMessage(), 6074);
        }
        OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
        return output;
    }

    /**
     * Removes only the entry at this instance's alias, using a freshly loaded keystore. Keys made
     * by regenerateKeyPair are left alone. Load and delete failures both map to 6076, and true is
     * returned only when deleteEntry completes.
     */
    public boolean deleteKey() throws OPException {
        OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(providerName);
            ks.load(null);
        } catch (Exception e) {
            OnePassLogger.e(logTag, MetadataStatement.d(""), RegReq.d("") + e.getMessage());
            OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
            throw new OPException(e.getMessage(), 6076);
        }
        try {
            ks.deleteEntry(alias);
        } catch (KeyStoreException e) {
            OnePassLogger.e(logTag, MetadataStatement.d(""), RegReq.d("") + e.getMessage());
            OnePassLogger.e(logTag, MetadataStatement.d(""), RegReq.d("") + e.getCause());
            OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
            throw new OPException(e.getMessage(), 6076);
        }
        OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
        return true;
    }

    /**
     * encodedPublicKey must be an X.509 SubjectPublicKeyInfo encoding of an RSA key. The input
     * check comes before the key is parsed, so empty input returns null even with malformed key
     * bytes. All other failures map to 6075, like encrypt.
     */
    public static byte[] encryptWithEncodedPublicKey(byte[] encodedPublicKey, byte[] input) throws OPException {
        OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
        byte[] output = null;
        try {

            if(input == null || input.length <= 0) {
                OnePassLogger.w(logTag, MetadataStatement.d(""), RegReq.d(""));
                OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
                return null;
            }
            Cipher cipher = Cipher.getInstance(MetadataStatement.d(""));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(encodedPublicKey));
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            output = cipher.doFinal(input);
        } catch(Exception e) {
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getMessage());
            OnePassLogger.e(logTag, RegReq.d(""), MetadataStatement.d("") + e.getCause());
            OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
            throw new OPException(e.getMessage(), 6075);
        }
        OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
        return output;
    }

    /**
     * Works only on the caller's PKCS#8-encoded RSA private key and does not use the keystore or
     * alias. Null or empty input returns null before the key is parsed; any other failure maps to
     * 6074.
     */
    public byte[] decrypt(byte[] privateKey, byte[] input) throws OPException {
        OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
        byte[] output = null;
        try {
            if(input == null || input.length <= 0) {
                OnePassLogger.w(logTag, RegReq.d(""), MetadataStatement.d(""));
                OnePassLogger.d(logTag, RegReq.d(""), MetadataStatement.d(""));
                return null;
            }
            Cipher cipher = Cipher.getInstance(RegReq.d(""));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateK = kf.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            cipher.init(Cipher.DECRYPT_MODE, privateK);
            output = cipher.doFinal(input);
        } catch (Exception e) {
            OnePassLogger.e(logTag, MetadataStatement.d(""), RegReq.d("") + e.getMessage());
            OnePassLogger.e(logTag, MetadataStatement.d(""), RegReq.d("") + e.getCause());
            OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
            throw new OPException(e.getMessage(), 6074);
        }
        OnePassLogger.d(logTag, MetadataStatement.d(""), RegReq.d(""));
        return output;
    }

    /**
     * At the call site T is inferred as RuntimeException, so the compiler needs no throws clause.
     * The cast is erased at runtime, so the original Throwable is thrown unchanged. The method
     * never returns; its return type lets callers write "throw rethrowUnchecked(t)" so the
     * compiler treats the path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {  supportsKeyGenSpec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; }
}
