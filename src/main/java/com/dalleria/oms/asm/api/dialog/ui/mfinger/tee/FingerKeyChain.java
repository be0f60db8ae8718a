/*
 * Creates, looks up, deletes and uses signing key pairs in a platform KeyStore, naming each key by
 * the lowercase hex of a caller-supplied key handle. The expected order is createKey to generate a
 * key pair that needs user authentication, then readyToSign, which fetches the private key through
 * getPrivateKey and initializes the shared mSignature, then Sign, which signs a challenge with
 * that Signature. mKeyStore and mKeyGenerator are shared between methods and are rebuilt by
 * several of them. The lookup and signing paths remove a security provider first and re-add
 * BouncyCastleProvider in finally. Failures reach callers as TlvException with a numeric code or
 * as a null result.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger.tee;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.priretec.fido.error.TlvException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.context.FailAuthContext;
import com.dalleria.oms.auth.command.UserNameKeyHandle;
import com.dalleria.oms.auth.utility.crypto.HexCodec;

import java.io.IOException;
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
import java.security.spec.ECGenParameterSpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Implements TEE on top of the JCA KeyStore, KeyPairGenerator and Signature classes, and edits the
 * JVM-wide Security provider list while it works.
 */
public class FingerKeyChain implements TEE
{
    private static final String CLASS_NAME = "FingerKeyChain";

    /**
     * Reassigned by the constructor, createKey, getPrivateKey and getPublicKey; removeKey uses
     * whichever instance was assigned last.
     */
    private KeyStore mKeyStore;
    private KeyPairGenerator mKeyGenerator;
    /**
     * Set only by readyToSign and used by Sign, so Sign before a successful readyToSign finds it
     * null.
     */
    private Signature mSignature;
    /**
     * The handle passed to the last createKey whose key generation succeeded; the array reference
     * is kept as given.
     */
    private byte[] mLastKey;
    /**
     * Shared instance created on the first getInstance call; the public constructor can still
     * create separate instances that do not touch this field.
     */
    static FingerKeyChain mKeyChain = null;

    // 초기화 작업을 수행한다.
    public FingerKeyChain()
    {
        OnePassLogger.d(CLASS_NAME, CLASS_NAME, FailAuthContext.decodeString(""));

        // Each failure is only logged, so mKeyStore or mKeyGenerator can stay null after
        // construction; createKey rebuilds both, but removeKey relies on mKeyStore as left here.
        try
        {
            mKeyStore = KeyStore.getInstance(UserNameKeyHandle.decryptString(""));
            // Loading with a null parameter opens the store with no input stream; the KeyStore
            // must be loaded before entries can be read or deleted.
            mKeyStore.load(null);

            mKeyGenerator = KeyPairGenerator.getInstance(FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));

        }
        catch (KeyStoreException e)
        {
            OnePassLogger.e(CLASS_NAME, CLASS_NAME, FailAuthContext.decodeString("") + e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            OnePassLogger.e(CLASS_NAME, CLASS_NAME, UserNameKeyHandle.decryptString("") + e.getMessage());
        }
        catch (NoSuchProviderException e)
        {
            OnePassLogger.e(CLASS_NAME, CLASS_NAME, FailAuthContext.decodeString("") + e.getMessage());
        }
        catch (CertificateException e)
        {
            OnePassLogger.e(CLASS_NAME, CLASS_NAME, UserNameKeyHandle.decryptString("") + e.getMessage());
        }
        catch (IOException e)
        {
            OnePassLogger.e(CLASS_NAME, CLASS_NAME, FailAuthContext.decodeString("") + e.getMessage());
        }
        catch (Exception e)
        {
            OnePassLogger.e(CLASS_NAME, CLASS_NAME, UserNameKeyHandle.decryptString("") + e.getMessage());
        }

        OnePassLogger.d(CLASS_NAME, CLASS_NAME, FailAuthContext.decodeString(""));
    }

    // 주어진 SecurityProvider를 targetPosition으로 이동시킨다.
    //
    // targetProvider: 이동 시킬 대상이 되는 SecurityProvider 이름
    // targetPosition: 이동 시킬 대상의 위치. 1부터 시작 (예: 1, 2, 3 ...)
    //
    // 실제 이동이 발생하는 경우 이동 전의 대상 Provider의 기존 위치를 반환한다.
    private int changeProviderPosition(String targetProvider, int targetPosition)
    {
        OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        // changeProviderPosition을 시도하려면 0보다는 커야 한다.
        if (targetPosition <= 0)
        {
            return targetPosition;
        }

        int currentPosition = -1;

        OnePassLogger.i(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        // 전체 Provider 순환 하면서 마지막으로 일치한 Provider 위치 + 1 값을 가져 오도록 한다.
        for (int i = 0; i < Security.getProviders().length; i++)
        {
            OnePassLogger.i(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("") + i + UserNameKeyHandle.decryptString("") + Security.getProviders()[i].toString());

            if (Security.getProviders()[i].getName().equalsIgnoreCase(targetProvider))
            {
                currentPosition = i+1;
            }
        }

        // 타겟 Provider가 발견된 경우 실제 이동을 진행
        if (currentPosition > 0 )
        {
            // 이동 대상 Provider 객체 찾기
            Provider targetProviderInstance = Security.getProvider(targetProvider);

            // 이동 대상 Provider 삭제
            Security.removeProvider(targetProvider);

            // 이동 대상 Provider를 원하는 위치에 삽입
            Security.insertProviderAt(targetProviderInstance, targetPosition);

            // 제대로 이동 되었는지 검증
            OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));

            // 전체 Provider 출력 하면서 검증
            for (int i = 0; i < Security.getProviders().length; i++)
            {
                OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + i + FailAuthContext.decodeString("") + Security.getProviders()[i].toString());
            }

            OnePassLogger.i(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));
        }

        // 찾은 Provider 위치 반환
        return currentPosition;
    }


    // Instance 생성
    public static FingerKeyChain getInstance()
    {
        OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        // Lazy creation with no locking; the first caller builds the instance that all later calls
        // return.
        if (mKeyChain == null)
        {
            mKeyChain = new FingerKeyChain();
        }

        OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        return mKeyChain;
    }

    // 서명을 수행한다.
    //
    // @param challenge 서명할 대상 데이터
    //
    @Override
    public byte[] Sign(byte[] challenge) throws TlvException
    {
        OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        byte[] signature = null;

        // Relies on readyToSign having already run initSign on mSignature; update then sign
        // consumes the challenge and resets the Signature for its next use.
        try
        {
            mSignature.update(challenge);
            signature = mSignature.sign();
        }
        catch (SignatureException e)
        {
            OnePassLogger.e(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("")+ e);

            OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

            // A signing failure maps to code 253 only when the SDK level is exactly Android O (API
            // 26), and to 238 on every other level.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            {
                OnePassLogger.i(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));
                throw new TlvException(253, e.toString());
            }

            throw new TlvException(238, e.toString());
        }
        // A null result from sign() is also reported as 238, so callers never receive a null
        // signature.
        if (signature == null)
        {
            throw new TlvException(238, UserNameKeyHandle.decryptString(""));
        }

        OnePassLogger.printHex(FailAuthContext.decodeString(""), signature);

        OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        return signature;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void createKey(byte[] handle) throws TlvException
    {
        OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        try
        {
            // The alias is the handle in lowercase hex, e.g. bytes {0x0A, 0xFF} become "0aff";
            // getPrivateKey, getPublicKey and removeKey derive the same alias, so all must receive
            // the same handle bytes.
            String alias = HexCodec.toHexLower(handle);

            // The store and the generator are recreated on every call, which replaces whatever the
            // constructor or an earlier call set up.
            mKeyStore = KeyStore.getInstance(UserNameKeyHandle.decryptString(""));
            mKeyStore.load(null);

            mKeyGenerator = KeyPairGenerator.getInstance(FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));

            int purposes = KeyProperties.PURPOSE_SIGN;

            // The key can only sign, and only after the user has authenticated; the builder lists
            // SHA-256 plus a second digest and sets the curve through ECGenParameterSpec.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, purposes).setUserAuthenticationRequired(true).setDigests(KeyProperties.DIGEST_SHA256, FailAuthContext.decodeString("")).setAlgorithmParameterSpec(new ECGenParameterSpec(""));

            // setInvalidatedByBiometricEnrollment exists only from API 24, so on API 23 keys are
            // built without that setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                builder.setInvalidatedByBiometricEnrollment(true);
            }

            mKeyGenerator.initialize(builder.build());

            mKeyGenerator.generateKeyPair();

            // Set only after generateKeyPair returns, so a failed generation leaves the previous
            // handle in mLastKey.
            mLastKey = handle;

            OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));
        }
        catch (Exception e)
        {
            // Every failure, including a runtime one, becomes TlvException 244 carrying the
            // original message; the key pair may or may not exist in the store at that point.
            String msg = e.getMessage();
            OnePassLogger.e(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("") + e);

            OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

            throw new TlvException(244, msg);
        }
    }

    /**
     * Returns the store most recently assigned by any method; it can be null if construction
     * failed and no later method replaced it.
     */
    public KeyStore getKeyStore()
    {
        return mKeyStore;
    }

    // 마지막으로 생성 된 키 핸들 리턴
    @Override
    public byte[] getLastKey()
    {
        return mLastKey;
    }

    // 키 핸들을 이용해서 PrivateKey를 리턴 받는다.
    @Override
    public PrivateKey getPrivateKey(byte[] handle) throws TlvException
    {
        OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        PrivateKey pk = null;

        // Below API 23 this logs and returns null without throwing; readyToSign turns that null
        // into error 248.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                // security remove
                Security.removeProvider("");

                mKeyStore = KeyStore.getInstance(UserNameKeyHandle.decryptString(""));

                String alias = HexCodec.toHexLower(handle);
                mKeyStore.load(null);

                // From API 28 getKey is used, which returns null when the alias is absent; older
                // levels go through getEntry and an explicit null check instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    pk = (PrivateKey) mKeyStore.getKey(alias, null);
                }
                else
                {
                    KeyStore.Entry keyEntry = mKeyStore.getEntry(alias, null);

                    if (keyEntry == null)
                    {
                        OnePassLogger.w(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                        OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                        return null;
                    }

                    // An entry that is not a PrivateKeyEntry throws ClassCastException here, which
                    // the generic catch below turns into a null return.
                    pk = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();
                }

                OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
            }
            catch (KeyStoreException e)
            {
                OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + e.getMessage());
                OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                throw new TlvException(250, e.toString());
            }
            catch (UnrecoverableKeyException e)
            {
                OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + e.getMessage());
                OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                throw new TlvException(249, e.toString());
            }
            catch (CertificateException | IOException | NoSuchAlgorithmException e)
            {
                OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + e.getMessage());
                OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                throw new TlvException(250, e.toString());
            }
            catch (Exception e)
            {
                OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + e.getMessage());
                OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                return null;
            }
            finally
            {
                // Runs on every path, including the early null returns; addProvider does nothing
                // when a provider with the same name is already installed, so repeated calls add
                // no duplicates.
                Security.addProvider(new BouncyCastleProvider());
            }
        }
        else
        {
            OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
            OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
        }

        return pk;
    }

    // 키 핸들을 이용해서 PublicKey 값을 리턴 받는다.
    @Override
    public PublicKey getPublicKey(byte[] handle)
    {
        OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        PublicKey publicKey = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                // security remove
                Security.removeProvider("");

                mKeyStore = KeyStore.getInstance(UserNameKeyHandle.decryptString(""));

                String alias = HexCodec.toHexLower(handle);
                mKeyStore.load(null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    // getCertificate returns null for an unknown alias, so this line throws
                    // NullPointerException, which the generic catch below turns into a null
                    // result.
                    publicKey = mKeyStore.getCertificate(alias).getPublicKey();
                }
                else
                {
                    KeyStore.Entry keyEntry = mKeyStore.getEntry(alias, null);

                    if (keyEntry == null)
                    {
                        OnePassLogger.w(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                        OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                        return null;
                    }

                    // Below API 28 the public key is read from the certificate held in the private
                    // key entry; an entry of another type fails the cast and also leads to null.
                    publicKey = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getPublicKey();
                }

                OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
            }
            catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException e)
            {
                OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + e.getMessage());
                OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                return null;
            }
            catch (Exception e)
            {
                OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + e.getMessage());
                OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                return null;
            }
            finally
            {
                // Same restoration as in getPrivateKey, run whether the lookup succeeded or not.
                Security.addProvider(new BouncyCastleProvider());
            }
        }
        else
        {
            OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
            OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
        }

        return publicKey;
    }

    public Signature getSignature()
    {
        return mSignature;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void readyToSign(byte[] handle) throws TlvException
    {
        // 디지털 서명을 위한 객체 생성

        OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

        // A missing key and an API level below 23 both reach the caller as TlvException 248,
        // before the provider list is touched.
        PrivateKey privateKey = getPrivateKey(handle);

        if (privateKey == null)
        {
            OnePassLogger.w(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

            OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

            throw new TlvException(248, UserNameKeyHandle.decryptString(""));
        }

        // Records the provider's original 1-based position if the fallback moves it, so the
        // finally block can put it back.
        int currentPosition = -1;
        boolean signatureReady = false;
        try
        {
            // security remove
            Security.removeProvider("");

            try
            {
                mSignature = Signature.getInstance("");
                mSignature.initSign(privateKey);
            }
            catch (KeyPermanentlyInvalidatedException e)
            {
                OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + ExceptionText.describe(e));
                OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
                throw new TlvException(247, ExceptionText.describe(e));
            }
            catch (NoSuchAlgorithmException | InvalidKeyException ex)
            {
                // Fallback: move the named provider to the front of the list and retry once. If
                // the retry also fails, its exception is handled by the outer catches.
                currentPosition = changeProviderPosition(FailAuthContext.decodeString(""), 1);

                mSignature = Signature.getInstance("");
                mSignature.initSign(privateKey);
            }

            OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));
            // Marks success so the finally block keeps the moved provider at the front for the
            // Sign call that follows.
            signatureReady = true;
        }
        catch (KeyPermanentlyInvalidatedException e)
        {
            OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + ExceptionText.describe(e));
            OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));
            throw new TlvException(247, ExceptionText.describe(e));
        }
        catch (InvalidKeyException e)
        {
            OnePassLogger.e(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("") + e.toString());
            OnePassLogger.d(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString(""));

            // The message lists every provider by index; a separator goes between entries but not
            // after the last, so three providers give three entries and two separators.
            String processMessage = e.toString() + UserNameKeyHandle.decryptString("");
            for (int i = 0; i < Security.getProviders().length; i++)
            {
                OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + i + FailAuthContext.decodeString("") + Security.getProviders()[i].toString());

                processMessage += UserNameKeyHandle.decryptString("") + i + FailAuthContext.decodeString("") + Security.getProviders()[i].toString();
                if (i != Security.getProviders().length - 1)
                {
                    processMessage += UserNameKeyHandle.decryptString("");
                }
            }

            throw new TlvException(246, processMessage);
        }
        catch (NoSuchAlgorithmException e2)
        {
            OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString("") + e2.toString());
            OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), UserNameKeyHandle.decryptString(""));

            String processMessage = e2.toString() + FailAuthContext.decodeString("");
            for (int i = 0; i < Security.getProviders().length; i++)
            {
                OnePassLogger.i(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("") + i + UserNameKeyHandle.decryptString("") + Security.getProviders()[i].toString());

                processMessage += FailAuthContext.decodeString("") + i + UserNameKeyHandle.decryptString("") + Security.getProviders()[i].toString();
                if (i != Security.getProviders().length - 1)
                {
                    processMessage += FailAuthContext.decodeString("");
                }
            }

            throw new TlvException(245, processMessage);
        }
        finally
        {
            // 실패한 경우에만 Provider 위치를 원래대로 되돌린다.
            if (!signatureReady && currentPosition > 0)
            {
                changeProviderPosition(FailAuthContext.decodeString(""), currentPosition);
            }

            // Re-adding happens on success and failure alike, keeping BouncyCastleProvider
            // installed after the removal above.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    @Override
    public void removeKey(byte[] handle)
    {
        // Uses mKeyStore as left by earlier calls without calling getInstance again; if it is
        // null, the NullPointerException falls into the generic catch.
        try
        {
            mKeyStore.load(null);
            String alias = HexCodec.toHexLower(handle);
            // Every failure is only logged, so callers cannot tell whether the entry was deleted;
            // mLastKey is left unchanged even when it names the deleted key.
            mKeyStore.deleteEntry(alias);
        }
        catch (NoSuchAlgorithmException e)
        {
            OnePassLogger.e(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("") + e.toString());
        }
        catch (CertificateException e)
        {
            OnePassLogger.e(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("") + e.toString());
        }
        catch (IOException e)
        {
            OnePassLogger.e(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("") + e.toString());
        }
        catch (KeyStoreException e)
        {
            OnePassLogger.e(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("") + e.toString());
        }
        catch (Exception e)
        {
            OnePassLogger.e(CLASS_NAME, UserNameKeyHandle.decryptString(""), FailAuthContext.decodeString("") + e.toString());
        }
    }
}
