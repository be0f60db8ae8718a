/*
 * Runs one fingerprint check through the platform BiometricPrompt and reports the outcome to a
 * ResultReceiver supplied by the caller. onCreate reads the receiver from the intent and checks a
 * system feature, the hardware, enrolled fingerprints and a permission. It then prepares an
 * HMAC-SHA256 Mac over a key held in the key store, creating the key and retrying once when the
 * key is missing or unusable. startAuthenticate binds that Mac to the prompt as a CryptoObject,
 * and on success the callback computes the MAC of a fixed message and returns it with result code
 * 0. Every outcome (success, cancel, lockout or error) goes through doFinish, which sends a bundle
 * under "data" and then clears the receiver, so only the first outcome reaches the caller.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger.biometric;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ResultReceiver;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.priretec.fido.sw.asm.api.ASMSuperProcessorActivity;
import com.priretec.fido.tlv.TlvDecoder2;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.OMSFingerPrintManager;
import com.dalleria.touchen.onepass.sdk.OnePassManager;
import com.dalleria.oms.asm.store.StringDecoderA;
import com.dalleria.oms.asm.store.StringDecoderB;
import com.dalleria.oms.auth.utility.crypto.SocketTransport;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Each instance handles one authentication request. Its fields hold the key store handle, the Mac
 * bound to the prompt, the rejection count and the receiver that gets the result.
 */
public class BiometricPromptMainAcitivity extends ASMSuperProcessorActivity {
    private static final String CLASS_NAME = "BiometricPromptMainAcitivity";
    /**
     * Alias of the HMAC key entry in the key store. createKey, initCipher and deleteKey all
     * address this same entry.
     */
    private static final String KEY_NAME = "RAON_MFiNGER_WARP";
    /**
     * Fixed input to the MAC computed after a successful match. The caller receives HMAC-SHA256
     * over these bytes, which is 32 bytes long, so the value stays the same for as long as the key
     * does.
     */
    private static final String MESSAGE =  "secret message11";

    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;

    private KeyguardManager mKeyguardManager;

    private BiometricPrompt mBiometricPrompt = null;
    private ResultReceiver mResultReceiver = null;
    /**
     * Counts rejected fingerprints in this session and is reset in onCreate. The lockout branch
     * uses it to tell a lockout reached after a rejection here (reported as -1) from one that
     * arrives before any rejection (reported as 243).
     */
    private int mAuthFailCount = 0;
    /**
     * Holds the MAC bytes from the last successful match, and is the byte array put into the
     * result bundle.
     */
    byte[] mEncryptedMessage;

    /**
     * Set by initCipher on each call, wrapped in the CryptoObject by startAuthenticate and
     * finished by the success callback. The key requires user authentication, so doFinal only
     * works on the instance that the prompt has unlocked.
     */
    private Mac mMac;

    // Offset added to BiometricPrompt error codes before they are passed on
    private int BIOMETRICPROMPT_ERRORCODE = 2000;



    /**
     * Asks the package manager whether a system feature is present. A missing feature makes
     * onCreate report -1 before any key work starts.
     */
    private boolean isSupportBiometricPrompt() {
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        if (getPackageManager().hasSystemFeature(SocketTransport.decode(""))) {
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return true;
        }

        OnePassLogger.i(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        return false;
    }
    /**
     * Builds the callback that turns each prompt outcome into a result code. startAuthenticate
     * passes the main executor, so these methods run on the UI thread alongside the activity's own
     * lifecycle calls.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        return new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                OnePassLogger.d(CLASS_NAME, StringDecoderA.decode(""), SocketTransport.decode(""));
                OnePassLogger.i(CLASS_NAME, StringDecoderA.decode(""), SocketTransport.decode("") + errorCode);
                OnePassLogger.i(CLASS_NAME, StringDecoderA.decode(""), SocketTransport.decode("") + errString);
                // Maps prompt errors to result codes. Lockout gives -1 after at least one
                // rejection in this session and 243 otherwise. User cancel and timeout give 1, the
                // same as the cancel button. Any other code is shifted by the offset, so an error
                // code of 1 reaches the caller as 2001.
                switch (errorCode) {
                    case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
                    case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                        if (mAuthFailCount > 0) {
                            passError(-1);
                        } else {
                            onLockout();
                        }
                        break;
                    case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                    case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
                        onCancel();
                        break;
                    default:
                        passError(errorCode + BIOMETRICPROMPT_ERRORCODE);
                        break;
                }
                OnePassLogger.d(CLASS_NAME, StringDecoderA.decode(""), SocketTransport.decode(""));
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Only counts the rejection. The prompt stays open for another try, and the count
                // matters only if a lockout error follows.
                mAuthFailCount++;

                OnePassLogger.d(CLASS_NAME, StringDecoderA.decode(""), SocketTransport.decode(""));
                OnePassLogger.d(CLASS_NAME, StringDecoderA.decode(""), SocketTransport.decode(""));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                // Help messages are only logged: they neither count as rejections nor end the
                // activity.
                super.onAuthenticationHelp(helpCode, helpString);
                OnePassLogger.i(CLASS_NAME, StringDecoderA.decode(""), SocketTransport.decode("") + helpCode);
                OnePassLogger.i(CLASS_NAME, StringDecoderA.decode(""), SocketTransport.decode("") + helpString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                OnePassLogger.d(CLASS_NAME, StringDecoderA.decode(""), SocketTransport.decode(""));
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                try {
                    // Uses the Mac that this match has just authorised. The bytes go back with
                    // result code 0 together with the MAC under a separate bundle key.
                    mEncryptedMessage = mMac.doFinal(MESSAGE.getBytes());
                    bundle.putInt("resultCode", 0);
                    bundle.putByteArray(StringDecoderA.decode(""), mEncryptedMessage);

                    intent.putExtra("data", bundle);
                    doFinish(intent);
                }
                catch(java.security.ProviderException e) {
                    OnePassLogger.e(CLASS_NAME, SocketTransport.decode(""), StringDecoderA.decode("") + e.getMessage());
                    try {
                        if (mKeyStore.containsAlias(KEY_NAME))
                            deleteKey();
                    } catch (Exception e2) {
                        OnePassLogger.e(CLASS_NAME, SocketTransport.decode(""), StringDecoderA.decode("") + e2.getMessage());
                        passError();
                    }
                    bundle.putInt("resultCode", -2);
                    intent.putExtra("data", bundle);
                    doFinish(intent);
                    OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderA.decode(""));
                    return;
                } catch (Exception e) {
                    OnePassLogger.e(CLASS_NAME, SocketTransport.decode(""), StringDecoderA.decode("") + e.getMessage());
                    passError();
                }
                OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderA.decode(""));
            }
        };
    }
    /**
     * Calls initCipher again to get a fresh Mac, then builds the prompt from configured or
     * resource texts and starts authentication bound to that Mac. The prompt is only built from
     * API 28 on.
     */
    private void startAuthenticate() {
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        initCipher();

        // The negative button reports cancel (1), the same code as a user cancel or a timeout from
        // the prompt itself.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                OnePassLogger.i(CLASS_NAME, TlvDecoder2.unscramble(""), TlvDecoder2.unscramble(""));
                onCancel();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The main executor delivers both button clicks and authentication callbacks on the UI
            // thread.
            Executor executor = this.getMainExecutor();
            mBiometricPrompt = new BiometricPrompt.Builder(this)
                    .setDescription(getDescStr(this))
                    .setTitle(getTitleStr(this))
                    .setSubtitle(getSubTitleStr(this))
                    .setNegativeButton(getCancelStr(this), executor, onClickListener)
                    .build();


            // The signal is created because authenticate requires one. Nothing in this class calls
            // cancel on it.
            CancellationSignal cancellationSignal = new CancellationSignal();
            BiometricPrompt.AuthenticationCallback authenticationCallback = getAuthenticationCallback();
            // Authentication is bound to the Mac through the CryptoObject, so the prompt starts
            // only when a Mac exists.
            if(mMac != null) {
                OnePassLogger.i(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
                mBiometricPrompt.authenticate(new BiometricPrompt.CryptoObject(mMac), cancellationSignal, executor, authenticationCallback);
            }
        }
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
    }

    /**
     * Reloads the key store and removes the alias. The success callback calls this after a
     * provider failure, so the next initCipher returns 1 and a new key is made. A failure here
     * reports -1.
     */
    public void deleteKey() {
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        try {
            mKeyStore.load(null);
            mKeyStore.deleteEntry(KEY_NAME);
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode("") + e.getMessage());
            passError();
        }
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
    }

    // Returns 0 when the MAC is ready, 1 when the key is missing or unusable,
    // 0xFF on any other error and -1 below API 23.
    private int initCipher() {
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            OnePassLogger.i(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return -1;
        }

        try {
            // load(null) has to run before getKey. When no entry exists, getKey returns null, and
            // the resulting 1 sends onCreate to createKey.
            mKeyStore.load(null);
            mMac = Mac.getInstance("HmacSHA256", SocketTransport.decode(""));
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            if (key == null) {
                OnePassLogger.w(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
                OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
                return 1;
            }
            // init throws InvalidKeyException when the key can no longer be used. For example, on
            // API 24 and above a newly enrolled fingerprint invalidates the key because createKey
            // requests this. That case also returns 1, so the key is recreated.
            mMac.init(key);
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return 0;
        } catch (KeyStoreException e) {
            OnePassLogger.e(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return 1;
        } catch (CertificateException e) {
            OnePassLogger.e(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return 1;
        } catch (UnrecoverableKeyException e) {
            OnePassLogger.e(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return 1;
        } catch (IOException e) {
            OnePassLogger.e(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return 1;
        } catch (NoSuchAlgorithmException e) {
            OnePassLogger.e(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return 1;
        } catch (InvalidKeyException e) {
            OnePassLogger.e(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return 1;
        } catch(ProviderException e) {
            OnePassLogger.e(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return 1;
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return 0xFF;
        }
    }

    /**
     * Generates an HMAC-SHA256 signing key under the alias that can only be used after the user
     * authenticates; from API 24 on, the key is also invalidated by a new biometric enrolment. It
     * returns true on success. On any exception it reports 244 to the caller and returns false,
     * and onCreate then stops.
     */
    public boolean createKey() {
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        try {
            mKeyStore.load(null);
            mKeyGenerator = KeyGenerator.getInstance("HmacSHA256", StringDecoderB.decode(""));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // PURPOSE_SIGN is the purpose a Mac key needs. Requiring user authentication
                // without a validity period means every use needs a fresh match, delivered through
                // the CryptoObject.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_SIGN).setUserAuthenticationRequired(true);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(true);
                }


                mKeyGenerator.init(builder.build());
                mKeyGenerator.generateKey();
            }
            OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
            return true;
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode("") + e.getMessage());
            passError(244);
            OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        }
        return false;
    }

    /**
     * True from API 28, the level at which the platform BiometricPrompt used here exists.
     */
    public static boolean isBiometricPromptEnabled() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }
    /**
     * Static and independent of activity state, so it works with any Context. It reports whether
     * the compat fingerprint manager detects hardware.
     */
    public static boolean isHardwareSupported(Context context) {
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        return fingerprintManagerCompat.isHardwareDetected();
    }


    /**
     * Returns whether at least one fingerprint is enrolled. onCreate reports -1 when none is.
     */
    public static boolean isFingerprintAvailable(Context context) {
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        return fingerprintManagerCompat.hasEnrolledFingerprints();
    }

    /**
     * Checks a runtime permission for the given context. A denied permission ends onCreate with
     * -1.
     */
    public static boolean isPermissionGranted(Context context) {
        return (ContextCompat.checkSelfPermission(context, StringDecoderB.decode("")) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Puts the code under "resultCode" in a bundle stored as "data" and hands it to doFinish. The
     * no-argument passError uses -1. Other callers pass 244, -1 or an offset prompt error.
     */
    private void passError(int errorCode) {
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        OnePassLogger.i(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode("") + errorCode);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", errorCode);
        intent.putExtra("data", bundle);
        doFinish(intent);
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
    }

    // Applies the navigation bar appearance for the running API level
    private void setLightNavigationBar() {
        // From API 27 on, it sets one of two fixed system UI visibility values, chosen by the
        // light status bar setting. Below that level, both remaining branches set the translucent
        // navigation flag.
        View decorView = getWindow().getDecorView();
        Window window = getWindow();
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O_MR1) {
            if (OnePassManager.GetLightStatusBar()) {
                decorView.setSystemUiVisibility(-2147475440);
                return;
            }
            decorView.setSystemUiVisibility(-2147483632);
            return;
        }
        if (sdkInt >= Build.VERSION_CODES.M && sdkInt < Build.VERSION_CODES.O_MR1) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            return;
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Delivers a result at most once. The extras, which hold the "data" bundle, go to the receiver
     * with the dialog result code; the receiver is then cleared and the activity finishes. Later
     * calls find no receiver and only log, for example the cancel sent from onPause after a
     * success.
     */
    private void doFinish(Intent intent) {
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        if(mResultReceiver != null) {
            mResultReceiver.send(ASMProcessorActivity.DIALOG_RESULT, intent.getExtras());
            mResultReceiver = null;
            finish();
        } else {
            OnePassLogger.w(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            return;
        }
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
    }

    /**
     * Order matters here. The receiver must be read before any check, because every failure path
     * sends its result through it. The four capability checks run before the key store is touched,
     * and each failed check reports -1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));


        setContentView(getResourceId(StringDecoderB.decode(""), SocketTransport.decode("")));
        

        mResultReceiver = getIntent().getParcelableExtra("receiver");
        mAuthFailCount = 0;

        if(!isSupportBiometricPrompt()) {
            OnePassLogger.w(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            passError();
            return;
        }

        if (!isHardwareSupported(this)) {
            OnePassLogger.w(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            passError();
            return;
        }

        if (!isFingerprintAvailable(this)) {
            OnePassLogger.w(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            passError();
            return;
        }

        if (!isPermissionGranted(this)) {
            OnePassLogger.w(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
            passError();
            return;
        }



        try {
            // If the key store cannot be obtained, -1 is reported here. Because doFinish then
            // clears the receiver, any later result from this method is dropped.
            mKeyStore = KeyStore.getInstance(StringDecoderB.decode(""));
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode("") + e.getMessage());
            passError();
        }
        // 0 starts the prompt directly. 1 means the key is absent or unusable, so it is created
        // and initCipher is retried once; a second failure reports -2. -1 and 0xFF report -2 at
        // once. For example, after a new enrolment the first initCipher returns 1, createKey makes
        // a new key, and the retry returns 0.
        int initRes = initCipher();
        switch(initRes) {
            case 0:
                OnePassLogger.i(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
                startAuthenticate();
                break;
            case 1:
                // createKey has already reported 244 when it fails, so this branch only returns.
                if(!createKey()) {
                    OnePassLogger.w(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
                    OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
                    return;
                }
                if(initCipher() != 0) {
                    OnePassLogger.e(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
                    wrapKeyError();
                    OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
                    return;
                }
                OnePassLogger.i(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
                startAuthenticate();
                break;
            default:
                wrapKeyError();
                OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
                return;
        }
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
    }

    /**
     * Uses the title configured in the fingerprint manager and falls back to a string resource
     * when that title is null or empty.
     */
    private String getTitleStr(Context context) {
        String titleStr = OMSFingerPrintManager.GetBiometricTitle();
        if(titleStr == null || titleStr.equals("")) {
            titleStr = context.getResources().getString(getResourceId(StringDecoderB.decode(""), SocketTransport.decode("")));
        }
        return titleStr;
    }

    /**
     * Unlike the other texts, only null falls back to the resource, so an empty configured
     * subtitle is used as it is.
     */
    private String getSubTitleStr(Context context) {
        String subStr = OMSFingerPrintManager.GetBiometricSubTitle();
        if(subStr == null) {
            subStr = context.getResources().getString(getResourceId(SocketTransport.decode(""), StringDecoderB.decode("")));
        }
        return subStr;
    }

    private String getDescStr(Context context) {
        String descStr = OMSFingerPrintManager.GetBiometricDescription();
        if(descStr == null || descStr.equals("")) {
            descStr = context.getResources().getString(getResourceId(StringDecoderB.decode(""), SocketTransport.decode("")));
        }
        return descStr;
    }

    /**
     * Label for the negative button, which reports cancel. A null or empty configured label falls
     * back to the resource string.
     */
    private String getCancelStr(Context context) {
        String cancelStr = OMSFingerPrintManager.GetBiometricCancel();
        if(cancelStr == null || cancelStr.equals("")) {
            cancelStr = context.getResources().getString(getResourceId(SocketTransport.decode(""), StringDecoderB.decode("")));
        }
        return cancelStr;
    }

    /**
     * Leaving the screen counts as a cancel (1). If a result was already sent, doFinish drops this
     * one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        onCancel();
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
    }

    /**
     * super is not called, so the back key does not finish the activity. The request ends through
     * the prompt's callbacks or the cancel button.
     */
    @Override
    public void onBackPressed() {
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
    }


    /**
     * Any configuration change delivered here ends the request as cancelled (1) instead of
     * rebuilding the prompt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        onCancel();
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
    }

    /**
     * Result 243, sent when a lockout error arrives before any rejection in this session.
     */
    public void onLockout() {
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", 243);
        intent.putExtra("data", bundle);
        doFinish(intent);
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
    }
    /**
     * Result 1, shared by the cancel button, user cancel, timeout, pause and configuration change.
     */
    public void onCancel() {
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", 1);
        intent.putExtra("data", bundle);
        doFinish(intent);
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
    }

    /**
     * Result -2 for a key that cannot be prepared. The success callback sends the same code itself
     * after a provider failure.
     */
    public void wrapKeyError() {
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", -2);
        intent.putExtra("data", bundle);
        doFinish(intent);
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
    }
    /**
     * Result -1, used for failed capability checks, key store errors and lockout after a
     * rejection.
     */
    public void passError() {
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
        passError(-1);
        OnePassLogger.d(CLASS_NAME, StringDecoderB.decode(""), SocketTransport.decode(""));
    }
    /**
     * Result -3, sent through doFinish like the other result helpers.
     */
    public void keyNotFoundError() {
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", -3);
        intent.putExtra("data", bundle);
        doFinish(intent);
        OnePassLogger.d(CLASS_NAME, SocketTransport.decode(""), StringDecoderB.decode(""));
    }


    /**
     * Looks up a resource ID by type and name in this app's package. The arguments reach
     * getIdentifier as (name, defType), the reverse of this method's order. An unknown name gives
     * 0.
     */
    @Override
    public int getResourceId(String defType, String name) {
        return getResources().getIdentifier(name, defType, getPackageName());
    }
}
