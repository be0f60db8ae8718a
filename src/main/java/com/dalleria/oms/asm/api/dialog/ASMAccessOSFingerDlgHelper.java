/*
 * Runs the fingerprint or biometric user-verification step for an authenticator processor activity
 * and reports each outcome to a Handler as a Message. isEnrollment and isEvaluate check that the
 * device has enrolled fingerprints, and they cache the "onScreen" string array from their Bundle.
 * Each open*Dialog method is called in two phases. With an empty biometricInfo it starts
 * FingerMainActivity or BiometricPromptMainAcitivity, passing the activity's result receiver. With
 * a filled biometricInfo it maps "resultCode" to a response Bundle for backToHandler. On success,
 * KeyDeriver and SecureRandomSource turn the returned wrapped key into a passcode, which is
 * compared with or stored as the registration record's signature before AuthVerifier issues a
 * uvtoken.
 */
package com.dalleria.oms.asm.api.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.OMSFingerPrintManager;
import com.dalleria.oms.asm.api.dialog.ui.mfinger.FingerMainActivity;
import com.dalleria.oms.asm.api.dialog.ui.mfinger.biometric.BiometricPromptMainAcitivity;
import com.dalleria.oms.asm.api.proc_dialog.ASMAuthenticateHandler;
import com.dalleria.oms.asm.command.DeregisterIn;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.process.AuthVerifier;
import com.dalleria.oms.auth.utility.crypto.CryptoException;
import com.dalleria.oms.auth.utility.crypto.KeyDeriver;
import com.dalleria.oms.auth.utility.crypto.TlvParser;
import com.dalleria.oms.auth.storage2.RegistrationRecord;
import com.dalleria.oms.auth.storage2.AuthDatabase;

import java.util.Arrays;

/**
 * Lint API-level warnings are suppressed for the whole class, so every call that needs API 23 or
 * 28 has to stay behind the SDK_INT checks used in the methods below.
 */
@SuppressLint("NewApi")
public class ASMAccessOSFingerDlgHelper extends ASMAccessDlgHelper {
    private static final String CLASS_NAME = "ASMAccessOSFingerDlgHelper";

    /**
     * These are request codes sent to the prompt activity as the "req" extra; all three
     * open*Dialog methods send RequestUserFingerForAuth.
     */
    public static final int RequestUserFingerForInit = 1;
    public static final int RequestUserFingerForAuth = 2;

    /**
     * Set by isEnrollment or isEvaluate from the "onScreen" entry and forwarded only when
     * FingerMainActivity is launched; it stays null if neither check ran or the Bundle had no such
     * entry.
     */
    private String[] mOnScreenList;

    /**
     * Cached during the availability checks; it is null below API 23 or when the system has no
     * fingerprint service.
     */
    FingerprintManager mFingerprintManager;

    /**
     * The m_context, m_activity, m_handler, m_authDbHelper and m_wrongPasscodeCnt members used
     * below are inherited, and the base class is handed these dependencies here.
     */
    public ASMAccessOSFingerDlgHelper(ASMProcessorActivity asmActivity, AsmDbHelper asmDbHelper, AuthDatabase authDbHelper, Handler handler) {
        super(asmActivity, asmDbHelper, authDbHelper, handler);
    }

    @Override
    public boolean resetEnrollment(String aaid, boolean all, Bundle addInfo) {
        return true;
    }

    /**
     * Transforms the derived wrap key with a fixed byte constant to get the value compared against
     * the record's signature. On TlvException it has already logged and sent the error response,
     * so it returns null and callers must simply return.
     */
    private byte[] getRealPassCode(byte[] wrapKey) {
        try {
            OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
            return SecureRandomSource.transform(wrapKey, "KEY_PLACEHOLDER".getBytes());
        }
        catch (TlvException localTlvException)
        {
            OnePassLogger.e(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + localTlvException.getMessage());
            super.returnErrorResponse();
        }
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        return null;
    }

    /**
     * Derives the real key from the prompt's wrapped key with a fixed constant and the arguments
     * 1024 and 32. On CryptoException it sends the error response itself and returns null, so
     * callers stop without posting a Message.
     */
    private byte[] getRealWrapKey(byte[] aaid, byte[] wrappedKey)
    {
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        KeyDeriver keyDeriver = new KeyDeriver();
        try
        {
            OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
            return keyDeriver.deriveKey(wrappedKey, "KEY_PLACEHOLDER".getBytes(), 1024, 32);
        }
        catch (CryptoException cryptoException) {
            OnePassLogger.e(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + cryptoException.getMessage());
            super.returnErrorResponse();
        }
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        return null;
    }

    /**
     * Packs stage as Message.what and respInfo as the Message data. sendMessage only queues the
     * Message, so the handler runs later on its own looper rather than inside this call. Stage 4
     * is used for authentication, 3 for setup and failed registration, and 5 for successful
     * registration.
     */
    public void backToHandler(int stage , Bundle respInfo)
    {
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + stage);
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + respInfo);
        Handler handler = m_handler;
        // obtainMessage reuses a pooled Message that is already targeted at this handler;
        // m_handler must be non-null by this point.
        Message msg = handler.obtainMessage();
        msg.what = stage;
        msg.setData(respInfo);
        handler.sendMessage(msg);
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
    }

    /**
     * Resolves a resource by name and type within the app's own package; Resources.getIdentifier
     * returns 0 when no match exists.
     */
    public int getResourceId(String type, String name) {
        return m_context.getResources().getIdentifier(name, type, m_context.getPackageName());
    }

    @Override
    public boolean isEnrollment(Bundle bundle)
    {
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + bundle.toString());
        // Cached before any early return, so a later open*Dialog call can forward it even when
        // this check fails.
        mOnScreenList = bundle.getStringArray("onScreen");

        // Below API 23 the platform FingerprintManager does not exist, so enrollment is always
        // reported as absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = m_context.getSystemService(FingerprintManager.class);
            mFingerprintManager = fingerprintManager;
            if(fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {
                OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
                OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
                return false;
            }

            // A missing "aaid" entry becomes an empty string, whose bytes are then used for the
            // lookup.
            String aaidKey = bundle.getString("aaid","");
            RegistrationRecord registrationRecord = m_authDbHelper.getRecord(aaidKey.getBytes());
            // If nothing is stored under the given aaid, a second lookup uses an empty byte array
            // key before giving up.
            if(registrationRecord == null) {
                registrationRecord = m_authDbHelper.getRecord("".getBytes());
            }

            if( registrationRecord == null || registrationRecord.getSignature() == null) {
                OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
                return false;
            }

            OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
            return true;
        }

        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        return false;
    }

    @Override
    public boolean isEvaluate(Bundle bundle)
    {
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + bundle);
        mOnScreenList = bundle.getStringArray("onScreen");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = m_context.getSystemService(FingerprintManager.class);
            mFingerprintManager = fingerprintManager;

            if(fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {
                OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
                OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
                return false;
            }
        }

        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        return true;
    }

    @Override
    public void openAuthenticateInputDialog(byte[] aaid, Bundle biometricInfo, Bundle bundle) {
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + biometricInfo);
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + bundle);
        Intent intent;
        if(biometricInfo.size() == 0) {
            OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));

            // On API 28 or higher, when OMSFingerPrintManager.IsUseBiometric is true, the
            // biometric prompt activity is used and gets no "onScreen" list. In every other case
            // FingerMainActivity is launched with the cached list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (OMSFingerPrintManager.IsUseBiometric() == true) {
                    intent = new Intent(m_context, BiometricPromptMainAcitivity.class);
                } else {
                    intent = new Intent(m_context, FingerMainActivity.class);
                    intent.putExtra("onScreen", mOnScreenList);
                }
            } else {
                intent = new Intent(m_context, FingerMainActivity.class);
                intent.putExtra("onScreen", mOnScreenList);
            }
            // The "key_id" value is forwarded under the different extra name "wrap_key", and only
            // when present.
            if (bundle.getString("key_id") != null) {
                intent.putExtra("wrap_key", bundle.getString("key_id"));
            }

            intent.putExtra("aaid", aaid);
            intent.putExtra("req", RequestUserFingerForAuth);
            intent.putExtra("title", TlvParser.decode(""));
            // The processor activity's result receiver travels with the Intent, so the prompt
            // activity has a channel back to this flow.
            intent.putExtra("receiver", m_activity.getResultReceiver());

            m_context.startActivity(intent);
            OnePassLogger.d(CLASS_NAME, DeregisterIn.decode(""), TlvParser.decode(""));
            return;
        }

        int resultCode = biometricInfo.getInt("resultCode");
        OnePassLogger.i(CLASS_NAME, DeregisterIn.decode(""), TlvParser.decode("") + resultCode);
        // Result code reported back by the fingerprint activity
        switch(resultCode) {
            // The codes 1, -3, -2 and -1 each set a single flag (usercancel, customkeyfail,
            // wrapfail, verifyfail) in a fresh Bundle, so the receiver sees only that key.
            case 1:
                Bundle respInfo1 = new Bundle();
                respInfo1.putBoolean("usercancel", true);
                backToHandler(4, respInfo1);
                break;

            case -3:
                Bundle respInfo2 = new Bundle();
                respInfo2.putBoolean("customkeyfail", true);
                backToHandler(4, respInfo2);
                break;

            case -2:
                Bundle respInfo3 = new Bundle();
                respInfo3.putBoolean("wrapfail", true);
                backToHandler(4, respInfo3);
                break;

            case -1:
                Bundle respInfo4 = new Bundle();
                respInfo4.putBoolean("verifyfail", true);
                backToHandler(4, respInfo4);
                break;

            case 0:
                byte[] respWrappedKeyUnFilter = biometricInfo.getByteArray(DeregisterIn.decode(""));

                // A null here means getRealWrapKey has already sent the error response, so
                // returning without a Message avoids reporting twice.
                byte[] respWrappedKey = getRealWrapKey(aaid, respWrappedKeyUnFilter);
                if (respWrappedKey == null) {
                    return;
                }
                RegistrationRecord registrationRecord = m_authDbHelper.getRecord(aaid);
                byte[] passCode = getRealPassCode(respWrappedKey);
                if (passCode == null) {
                    return;
                }

                // A passcode that does not match the stored signature clears the signature and
                // persists it, so isEnrollment's non-null-signature check fails for that record
                // afterwards, and the caller gets wrapfail.
                if (!Arrays.equals(registrationRecord.getSignature(), passCode)) {
                    registrationRecord.setSignature(null);
                    m_authDbHelper.saveRecord(registrationRecord);

                    Bundle respInfo = new Bundle();
                    respInfo.putBoolean("wrapfail", true);
                    backToHandler(4, respInfo);

                    OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
                    return;
                }

                // The nonce is requested with a null key on this path, while openSetupDialog
                // passes the derived key.
                byte[] uvToken = new AuthVerifier().generateNonce(m_context, null, aaid);
                if (uvToken == null) {
                    OnePassLogger.e(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
                    returnErrorResponse();
                    OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
                    return;
                }

                // A successful match resets the inherited wrong-passcode counter.
                m_wrongPasscodeCnt = 0;
                // The cast requires m_handler to be an ASMAuthenticateHandler; any other Handler
                // subclass throws ClassCastException here.
                ASMAuthenticateHandler passcodeInputAuthHandler = (ASMAuthenticateHandler)m_handler;
                // Every failure flag is written explicitly as false, so the receiver can read each
                // key without relying on Bundle defaults.
                Bundle resultInfo = new Bundle();
                resultInfo.putBoolean("usercancel", false);
                resultInfo.putBoolean("verifyfail", false);
                resultInfo.putBoolean("wrapfail", false);
                resultInfo.putBoolean("internalerror", false);
                resultInfo.putByteArray("uvtoken", uvToken);
                resultInfo.putByteArray(TlvParser.decode(""), respWrappedKey);
                backToHandler(4, resultInfo);
                break;

            default:
                // Unknown codes are negated into a short. For example, resultCode -7 gives
                // internalerrorcode 7 and resultCode 3 gives -3, and values outside the short
                // range wrap when cast.
                Bundle respInfo = new Bundle();
                respInfo.putBoolean("internalerror", true);
                respInfo.putShort("internalerrorcode", (short)(resultCode * -1));
                backToHandler(4, respInfo);
                break;
        }
        OnePassLogger.d(CLASS_NAME, DeregisterIn.decode(""), TlvParser.decode(""));
    }

    @Override
    public void openRegisterInputDialog(byte[] aaid, Bundle biometricInfo, Bundle bundle) {
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + biometricInfo);
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + bundle);
        Intent intent;
        if(biometricInfo.size() == 0) {
            OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (OMSFingerPrintManager.IsUseBiometric() == true) {
                    intent = new Intent(m_context, BiometricPromptMainAcitivity.class);
                } else {
                    intent = new Intent(m_context, FingerMainActivity.class);
                    intent.putExtra("onScreen", mOnScreenList);
                }
            } else {
                intent = new Intent(m_context, FingerMainActivity.class);
                intent.putExtra("onScreen", mOnScreenList);
            }

            if (bundle.getString("key_id") != null) {
                intent.putExtra("wrap_key", bundle.getString("key_id"));
            }

            intent.putExtra("aaid", aaid);
            // The request code matches the authentication path, so the "title" extra is the only
            // launch difference between the two flows.
            intent.putExtra("req", RequestUserFingerForAuth);
            intent.putExtra("title", "reg");
            intent.putExtra("receiver", m_activity.getResultReceiver());
            m_context.startActivity(intent);
            OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
            return;
        }

        int res = biometricInfo.getInt("resultCode");
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + res);
        Bundle respInfo;
        switch(res) {
            case 1:
                respInfo = new Bundle();
                respInfo.putBoolean("usercancel", true);
                backToHandler(3, respInfo);
                break;

            case -3:
                respInfo = new Bundle();
                respInfo.putBoolean("customkeyfail", true);
                backToHandler(3, respInfo);
                break;

            case -2:
                respInfo = new Bundle();
                respInfo.putBoolean("wrapfail", true);
                backToHandler(3, respInfo);
                break;

            case -1:
                respInfo = new Bundle();
                respInfo.putBoolean("verifyfail", true);
                backToHandler(3, respInfo);
                break;

            case 0:
                byte[] respWrappedKey = getRealWrapKey(aaid, biometricInfo.getByteArray(TlvParser.decode("")));
                if (respWrappedKey == null) {
                    return;
                }
                RegistrationRecord registrationRecord = m_authDbHelper.getRecord(aaid);
                byte[] passCode = getRealPassCode(respWrappedKey);
                if (passCode == null) {
                    return;
                }
                // Unlike authentication, a mismatch is not rejected: the newly derived passcode
                // replaces the stored signature and is saved.
                if (!Arrays.equals(registrationRecord.getSignature(), passCode)) {
                    registrationRecord.setSignature(passCode);
                    m_authDbHelper.saveRecord(registrationRecord);
                }

                byte[] uvToken = new AuthVerifier().generateNonce(m_context, null, aaid);

                m_wrongPasscodeCnt = 0;
                Bundle resultInfo = new Bundle();
                resultInfo.putBoolean("usercancel", false);
                resultInfo.putBoolean("internalerror", false);
                resultInfo.putByteArray("uvtoken", uvToken);
                resultInfo.putByteArray(DeregisterIn.decode(""), respWrappedKey);
                // Success is sent as stage 5, while every registration failure above goes out as
                // stage 3.
                backToHandler(5, resultInfo);
                break;

            default:
                respInfo = new Bundle();
                respInfo.putBoolean("internalerror", true);
                respInfo.putShort("internalerrorcode", (short)(res * -1));
                backToHandler(3, respInfo);
                break;
        }
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
    }

    @Override
    public void openSetupDialog(byte[] aaid, Bundle biometricInfo, Bundle bundle) {
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + biometricInfo);
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + bundle);
        Intent intent;
        if(biometricInfo.size() == 0) {
            OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (OMSFingerPrintManager.IsUseBiometric() == true) {
                    intent = new Intent(m_context, BiometricPromptMainAcitivity.class);
                } else {
                    intent = new Intent(m_context, FingerMainActivity.class);
                    intent.putExtra("onScreen", mOnScreenList);
                }
            } else {
                intent = new Intent(m_context, FingerMainActivity.class);
                intent.putExtra("onScreen", mOnScreenList);
            }

            if (bundle.getString("key_id") != null) {
                intent.putExtra("wrap_key", bundle.getString("key_id"));
            }

            intent.putExtra("aaid", aaid);
            intent.putExtra("req", RequestUserFingerForAuth);
            intent.putExtra("title", "reg");
            intent.putExtra("receiver", m_activity.getResultReceiver());
            m_context.startActivity(intent);
            return;
        }

        int res = biometricInfo.getInt("resultCode");
        OnePassLogger.i(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode("") + res);
        Bundle respInfo;
        switch(res) {
            case 1:
                respInfo = new Bundle();
                respInfo.putBoolean("usercancel", true);
                backToHandler(3, respInfo);
                break;

            case -3:
                respInfo = new Bundle();
                respInfo.putBoolean("customkeyfail", true);
                backToHandler(3, respInfo);
                break;

            case -2:
                respInfo = new Bundle();
                respInfo.putBoolean("wrapfail", true);
                backToHandler(3, respInfo);
                break;

            case -1:
                respInfo = new Bundle();
                respInfo.putBoolean("verifyfail", true);
                backToHandler(3, respInfo);
                break;

            case 0:
                // The record is fetched before derivation, and it is written back once a passcode
                // exists.
                RegistrationRecord registrationRecord = m_authDbHelper.getRecord(aaid);

                byte[] respWrappedKey = getRealWrapKey(aaid, biometricInfo.getByteArray(TlvParser.decode("")));
                if (respWrappedKey == null) {
                    return;
                }
                byte[] passCode = getRealPassCode(respWrappedKey);
                if (passCode == null) {
                    return;
                }
                // The signature is overwritten and saved on every success, with no comparison,
                // unlike the conditional write in openRegisterInputDialog.
                registrationRecord.setSignature(passCode);
                m_authDbHelper.saveRecord(registrationRecord);
                // Here the derived key is passed to nonce generation instead of null.
                byte[] uvToken = new AuthVerifier().generateNonce(m_context, respWrappedKey, aaid);

                // Without a uvtoken, the inherited error response is sent and no stage Message is
                // posted.
                if(uvToken == null) {
                    OnePassLogger.w(CLASS_NAME, DeregisterIn.decode(""), TlvParser.decode(""));
                    returnErrorResponse();
                    OnePassLogger.d(CLASS_NAME, DeregisterIn.decode(""), TlvParser.decode(""));
                    return;
                }

                // The success Bundle carries only usercancel, the uvtoken and the derived key; the
                // verifyfail, wrapfail and internalerror keys are absent rather than false.
                Bundle resultInfo = new Bundle();
                resultInfo.putBoolean("usercancel", false);
                resultInfo.putByteArray("uvtoken", uvToken);
                resultInfo.putByteArray(DeregisterIn.decode(""), respWrappedKey);
                backToHandler(3, resultInfo);
                break;

            default:
                // As in the other flows, an unrecognised code is sent as its negation; for
                // example, -4 becomes internalerrorcode 4.
                respInfo = new Bundle();
                respInfo.putBoolean("internalerror", true);
                respInfo.putShort("internalerrorcode", (short)(res * -1));
                backToHandler(3, respInfo);
                break;
        }
        OnePassLogger.d(CLASS_NAME, TlvParser.decode(""), DeregisterIn.decode(""));
    }
}
