/*
 * Creates, looks up and deletes 2048-bit RSA signing keys in a platform key store, and signs data
 * with them. Every key requires user authentication and is stored under an alias built by
 * HexCodec.toHexLower from the caller's key id. Callers take the shared instance from getInstance,
 * then call createKey once per key id, then readyToSign to load the private key into mSignature,
 * then Sign for each piece of data. The lookup methods remove a security provider while they work
 * and add a BouncyCastleProvider back in their finally blocks. readyToSign may also move a named
 * provider to the front of the global provider list and later move it back.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger.tee;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.priretec.fido.error.TlvException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.store.StoreStrings;
import com.dalleria.oms.auth.storage2.KeyInfoColumns;
import com.dalleria.oms.auth.utility.crypto.HexCodec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.RSAKeyGenParameterSpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Shared signing back end for the TEE interface; the static getInstance methods return one lazily
 * created object, so its fields are state shared by every caller.
 */
public class FingerKeyChainRSA implements TEE {
    private static final String CLASS_NAME = "FingerKeyChainRSA";

    private KeyPairGenerator mKeyGenerator;
    /**
     * Replaced by each createKey, getPrivateKey and getPublicKey call, so removeKey and
     * getKeyStore act on whichever store was opened last.
     */
    private KeyStore mKeyStore;
    /**
     * Null until readyToSign succeeds; Sign uses it, so calling Sign first fails with a
     * NullPointerException.
     */
    private Signature mSignature;
    /**
     * Set after a key is generated in createKey, and after a successful first attempt in
     * readyToSign; the provider-retry path in readyToSign leaves it unchanged.
     */
    private byte[] mLastKey;

    static FingerKeyChainRSA mKeyChain;
    /**
     * Read only inside createKey, so changing it affects keys created afterwards and never
     * existing ones.
     */
    private int validityDurationSeconds;
    
    /**
     * Failures here are only logged and leave the fields null; createKey opens its own store and
     * generator, so key creation does not depend on this succeeding.
     */
    public FingerKeyChainRSA() {
        OnePassLogger.d(CLASS_NAME, "FingerKeyChainRSA", StoreStrings.decode(""));

        try {
            mKeyStore = KeyStore.getInstance(KeyInfoColumns.decodeString(""));
            mKeyStore.load(null);
            mKeyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, StoreStrings.decode(""));

        } catch (KeyStoreException e) {
            OnePassLogger.e(CLASS_NAME, "FingerKeyChainRSA", KeyInfoColumns.decodeString("") + e.toString());
        } catch (NoSuchAlgorithmException e) {
            OnePassLogger.e(CLASS_NAME, "FingerKeyChainRSA", StoreStrings.decode("") + e.toString());
        } catch (NoSuchProviderException e) {
            OnePassLogger.e(CLASS_NAME, "FingerKeyChainRSA", KeyInfoColumns.decodeString("") + e.toString());
        } catch (CertificateException e) {
            OnePassLogger.e(CLASS_NAME, "FingerKeyChainRSA", StoreStrings.decode("") + e.toString());
        } catch (IOException e) {
            OnePassLogger.e(CLASS_NAME, "FingerKeyChainRSA", KeyInfoColumns.decodeString("") + e.toString());
        }

        OnePassLogger.d(CLASS_NAME, "FingerKeyChainRSA", StoreStrings.decode(""));
    }

    /**
     * Moves the provider with the given name to the 1-based targetPosition and returns its former
     * 1-based position, or 0 if no installed provider matched. Example: with providers [A, B, C],
     * a call with name C and target 1 sees C at index 2, so currentPosition is 3; the list becomes
     * [C, A, B] and 3 is returned. Calling again with C and 3 restores [A, B, C].
     */
    private int changeProviderPosition(String name, int targetPosition){
        int currentPosition = 0;
        OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));

        // A non-positive target returns that same value at once, without moving anything or
        // scanning providers.
        if ( targetPosition <= 0 ) return targetPosition;
        OnePassLogger.i(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));

        for ( int i = 0; i < Security.getProviders().length; i++){
            OnePassLogger.i(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + i + KeyInfoColumns.decodeString("") + Security.getProviders()[i].toString());
            // The comparison ignores case, and if several names match, the last match sets
            // currentPosition. Adding 1 converts the 0-based array index to the 1-based numbering
            // that insertProviderAt uses.
            if ( Security.getProviders()[i].getName().equalsIgnoreCase(name) ) currentPosition = i + 1;
        }

        if (currentPosition <= 0) return 0;

        Provider provider = Security.getProvider(name);
        // The provider is removed first because insertProviderAt does nothing and returns -1 when
        // a provider of that name is already installed.
        Security.removeProvider(name);
        Security.insertProviderAt(provider, targetPosition);

        OnePassLogger.i(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
        for ( int i = 0; i < Security.getProviders().length; i++){
            OnePassLogger.i(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString("") + i + StoreStrings.decode("") + Security.getProviders()[i].toString());
        }

        OnePassLogger.i(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));

        return currentPosition;
    }

    /**
     * The duration is stored on the shared instance, so it applies to every later createKey call,
     * whichever getInstance overload those callers used.
     */
    public static FingerKeyChainRSA getInstance(int durationSeconds) {
        OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));

        FingerKeyChainRSA instance = FingerKeyChainRSA.getInstance();
        instance.setValidityDurationSeconds(durationSeconds);

        return instance;
    }

    @Override
    public byte[] Sign(byte[] data) throws TlvException {
        OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));

        byte[] signature;
        try {
            mSignature.update(data);
            signature = mSignature.sign();
        } catch (SignatureException e) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + e.toString());

            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
                OnePassLogger.i(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
                throw new TlvException(253, e.toString());
            }

            throw new TlvException(238, e.toString());
        }

        if (signature == null) {
            throw new TlvException(238, KeyInfoColumns.decodeString(""));
        }

        OnePassLogger.printHex(StoreStrings.decode(""), signature);

        OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
        return signature;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void createKey(byte[] keyId) throws TlvException {
        OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));

        try {

            final String keyName = HexCodec.toHexLower(keyId);

            // The store and generator are reopened on each call instead of reusing the
            // constructor's, so a constructor that failed does not block key creation.
            mKeyStore = KeyStore.getInstance(KeyInfoColumns.decodeString(""));
            mKeyStore.load(null);
            mKeyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, StoreStrings.decode(""));

            // The key is limited to signing and needs user authentication; RSAKeyGenParameterSpec
            // fixes the modulus at 2048 bits and the public exponent at F4, which is 65537.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_SIGN)
                    .setUserAuthenticationRequired(true)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyInfoColumns.decodeString(""))
                    .setSignaturePaddings(StoreStrings.decode(""))
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
            
            // From Android R on, the timeout is tied to strong biometric authentication; earlier
            // versions only accept a validity duration, so the same seconds value goes through the
            // older setter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(this.validityDurationSeconds, KeyProperties.AUTH_BIOMETRIC_STRONG);
            } else {
                builder.setUserAuthenticationValidityDurationSeconds(this.validityDurationSeconds);
            }

            // From Android N on, enrolling a new biometric invalidates the key. readyToSign then
            // gets a KeyPermanentlyInvalidatedException and reports it as code 247.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                builder.setInvalidatedByBiometricEnrollment(true);

            mKeyGenerator.initialize(builder.build());
            // The returned pair is discarded; the key store keeps it under keyName, and later
            // calls reach it only by that alias.
            mKeyGenerator.generateKeyPair();

            mLastKey = keyId;

            OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
            return;

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + e.getMessage());
            throw new TlvException(244, e.toString());
        } catch (KeyStoreException e) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + e.getMessage());
        } catch (NoSuchProviderException e) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + e.getMessage());
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + e.getMessage());
        }

        throw new TlvException(244, KeyInfoColumns.decodeString(""));
    }

    /**
     * Returns the store most recently opened by createKey or by a lookup, not a fixed instance.
     */
    public KeyStore getKeyStore() {
        return mKeyStore;
    }

    @Override
    public byte[] getLastKey() {
        return mLastKey;
    }

    @Override
    public PrivateKey getPrivateKey(byte[] keyId) throws TlvException {
        OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));

        PrivateKey priKey = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            OnePassLogger.i(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
            OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
            return null;
        }

        try {
            // The finally block runs on every exit, including the null returns, so the
            // BouncyCastleProvider is added back whichever path is taken.
            Security.removeProvider("");

            mKeyStore = KeyStore.getInstance(StoreStrings.decode(""));
            final String keyName = HexCodec.toHexLower(keyId);
            final KeyStore keyStore = mKeyStore;
            keyStore.load(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From Android P on, the key is read directly; getKey returns null for an unknown
                // alias, and that null is returned to the caller.
                priKey = (PrivateKey) keyStore.getKey(keyName, null);

            } else {

                KeyStore.Entry entry = keyStore.getEntry(keyName, null);
                if (entry == null) {
                    OnePassLogger.w(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
                    OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
                    return null;
                }

                // If the entry is not a private key entry, the cast throws a ClassCastException,
                // which the generic catch below turns into a null return.
                priKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }

            OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));

        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
            throw new TlvException(250, e.toString());
        } catch (UnrecoverableKeyException e) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
            throw new TlvException(249, e.toString());
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
            return null;
        } finally {
            Security.addProvider(new BouncyCastleProvider());
        }

        return priKey;
    }

    @Override
    public PublicKey getPublicKey(byte[] keyId) {
        OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));

        PublicKey publicKey;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            OnePassLogger.i(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
            OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
            return null;
        }

        try {
            Security.removeProvider("");

            mKeyStore = KeyStore.getInstance(KeyInfoColumns.decodeString(""));
            final String keyName = HexCodec.toHexLower(keyId);
            final KeyStore keyStore = mKeyStore;
            keyStore.load(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                publicKey = keyStore.getCertificate(keyName).getPublicKey();

            } else {
                KeyStore.Entry entry = keyStore.getEntry(keyName, null);
                if (entry == null) {
                    OnePassLogger.w(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
                    OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
                    return null;
                }
                // The public key is taken from the certificate stored with the private key entry,
                // not from a separate entry.
                publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
            }

            OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));

        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException e) {
            OnePassLogger.e(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
            return null;
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
            return null;
        } finally {
            Security.addProvider(new BouncyCastleProvider());
        }

        return publicKey;
    }

    /**
     * Returns null until readyToSign has succeeded at least once.
     */
    public Signature getSignature() {
        return mSignature;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void readyToSign(byte[] keyId) throws TlvException {

        OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));

        PrivateKey priKey = getPrivateKey(keyId);

        if (priKey == null) {
            OnePassLogger.w(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
            OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
            throw new TlvException(248, StoreStrings.decode(""));
        }

        // -1 means the finally block has no provider position to restore; only a positive value
        // triggers the move back.
        int pos = -1;
        try {
            Security.removeProvider("");

            try {
                mSignature = Signature.getInstance("");
                mSignature.initSign(priKey);
                mLastKey = keyId;

            } catch (KeyPermanentlyInvalidatedException et) {
                OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + ExceptionText.describe(et));
                OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));

                throw new TlvException(247, ExceptionText.describe(et));

            } catch (NoSuchAlgorithmException | InvalidKeyException et){
                // movedPos is the provider's former 1-based position, or 0 if no such provider was
                // installed, in which case nothing is restored later.
                int movedPos = changeProviderPosition(KeyInfoColumns.decodeString(""), 1);

                try {
                    mSignature = Signature.getInstance("");
                    mSignature.initSign(priKey);
                } catch (Throwable retryError) {
                    // the provider order is put back only when the retry fails as well
                    pos = movedPos;
                    // The rethrown error reaches the outer catches, which report it as code 247,
                    // 245 or 246 according to its type.
                    throw retryError;
                }
            }

            OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));

        } catch (KeyPermanentlyInvalidatedException et) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + ExceptionText.describe(et));
            OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));

            throw new TlvException(247, ExceptionText.describe(et));

        } catch (NoSuchAlgorithmException et) {
            OnePassLogger.e(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + et.toString());

            // The message lists each installed provider with its index, joined by a separator that
            // is left off after the last provider, so the provider order at the moment of failure
            // is visible.
            String message = et.toString() + KeyInfoColumns.decodeString("");
            for (int i = 0; i < Security.getProviders().length; i++) {
                OnePassLogger.i(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString("") + i + StoreStrings.decode("") + Security.getProviders()[i].toString());
                message = message + KeyInfoColumns.decodeString("") + i + StoreStrings.decode("") + Security.getProviders()[i].toString();
                if (i != Security.getProviders().length - 1) {
                    message = message + KeyInfoColumns.decodeString("");
                }
            }

            OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
            throw new TlvException(245, message);

        } catch (InvalidKeyException et) {
            OnePassLogger.e(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString("") + et.toString());

            // The same provider listing as above, reported under code 246 for a key rejected by
            // every provider that was tried.
            String message = et.toString() + StoreStrings.decode("");
            for (int i = 0; i < Security.getProviders().length; i++) {
                OnePassLogger.i(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode("") + i + KeyInfoColumns.decodeString("") + Security.getProviders()[i].toString());
                message = message + StoreStrings.decode("") + i + KeyInfoColumns.decodeString("") + Security.getProviders()[i].toString();
                if (i != Security.getProviders().length - 1) {
                    message = message + StoreStrings.decode("");
                }
            }

            OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decodeString(""), StoreStrings.decode(""));
            throw new TlvException(246, message);

        } finally {

            // Example: a provider found at position 3 is moved to 1, and the retry then fails, so
            // pos is 3 and the provider goes back to position 3. addProvider does nothing when a
            // provider of the same name is already installed, so repeated calls do not add
            // duplicates.
            if(pos>0) changeProviderPosition(KeyInfoColumns.decodeString(""), pos);
            Security.addProvider(new BouncyCastleProvider());
        }        
    }

    @Override
    public void removeKey(byte[] keyId) {
        OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));

        try {
            mKeyStore.load(null);

            final String keyName = HexCodec.toHexLower(keyId);

            // mKeyStore is whatever store the last create or lookup opened, and load(null) is run
            // again before the delete.
            mKeyStore.deleteEntry(keyName);
        } catch (NoSuchAlgorithmException e) {
            OnePassLogger.e(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString("") + e.toString()); 
        } catch (CertificateException e) {
            OnePassLogger.e(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString("") + e.toString()); 
        } catch (IOException e) {
            OnePassLogger.e(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString("") + e.toString()); 
        } catch (KeyStoreException e) {
            OnePassLogger.e(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString("") + e.toString()); 
        }

        OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));
    }

    /**
     * Has no effect on keys that already exist; the value is read only in createKey.
     */
    public void setValidityDurationSeconds(int durationSeconds) {
        this.validityDurationSeconds = durationSeconds;
    }

    /**
     * Creates the shared instance on the first call and returns the same object afterwards,
     * together with any validity duration already set on it.
     */
    public static FingerKeyChainRSA getInstance() {
        OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));

        if (mKeyChain == null) mKeyChain = new FingerKeyChainRSA();

        OnePassLogger.d(CLASS_NAME, StoreStrings.decode(""), KeyInfoColumns.decodeString(""));

        return mKeyChain;
    }
}
