/*
 * User verification through the fingerprint-guarded key store. Each open method is entered twice.
 * The first call, whose bundle has no "resultCode", starts the prompt activity with the activity's
 * result receiver. The second call carries the prompt's result and turns it into the stage's
 * answer for the handler. Setup answers stage 3, register answers stage 8 and authenticate answers
 * stage 4.
 */
package com.dalleria.oms.asm.api.dialog;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.api.dialog.ui.mfinger.tee.BiometricPromptMainActivityKeyChainSign;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.process.AuthVerifier;
import com.dalleria.oms.auth.storage2.AuthDatabase;

/**
 * User verification for the authenticator whose key lives in the platform key store behind the
 * fingerprint: the key itself is unlocked by the biometric prompt (BiometricPromptMainActivityKeyChainSign).
 */
public class ASMAccessOSFingerTeeDlgHelper extends ASMAccessDlgHelper {
    /**
     * Sent as the "req" extra: setup uses 1, while register and authenticate both use 2.
     */
    public static final int RequestUserFingerForInit = 1;
    public static final int RequestUserFingerForAuth = 2;

    public ASMAccessOSFingerTeeDlgHelper(ASMProcessorActivity activity, AsmDbHelper asmDbHelper, AuthDatabase authDbHelper, Handler handler) {
        super(activity, asmDbHelper, authDbHelper, handler);
    }

    private boolean hasEnrolledFinger() {
        // m_context must already be set by setContext, or this line fails with a null pointer.
        FingerprintManager fingerprintManager = m_context.getSystemService(FingerprintManager.class);
        // True only when the service exists, a sensor is present and at least one finger is
        // enrolled.
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public boolean isEnrollment(Bundle addInfo) {
        return hasEnrolledFinger();
    }

    @Override
    public boolean isEvaluate(Bundle addInfo) {
        return hasEnrolledFinger();
    }

    @Override
    public boolean resetEnrollment(String aaid, boolean all, Bundle addInfo) {
        // Always reports success; this helper has nothing of its own to reset.
        return true;
    }

    private void backToHandler(int stage, Bundle respInfo) {
        Message msg = m_handler.obtainMessage();
        // The stage number travels as the message's what, with the answer flags in its data
        // bundle.
        msg.what = stage;
        msg.setData(respInfo);
        m_handler.sendMessage(msg);
    }

    private void startPrompt(byte[] aaid, int req, Bundle data) {
        Intent intent = new Intent(m_context, BiometricPromptMainActivityKeyChainSign.class);
        intent.putExtra("req", req);
        // The key id is taken from the incoming bundle, or null when there is no bundle.
        intent.putExtra("keyId", data != null ? data.getByteArray("keyId") : null);
        // The AAID bytes are turned into a string with the platform default charset.
        intent.putExtra("aaid", new String(aaid));
        // The activity's receiver carries the prompt's result back, which leads to the second call
        // of the same open method.
        intent.putExtra("receiver", m_activity.getResultReceiver());
        m_context.startActivity(intent);
    }

    /** Maps the prompt's result code to the answer of the stage. */
    private void answer(int stage, byte[] aaid, Bundle result) {
        Bundle respInfo = new Bundle();
        // Only reached when "resultCode" is present, so the value is the prompt's own code.
        int resultCode = result.getInt("resultCode");
        switch (resultCode) {
            case 0:
                respInfo.putBoolean("usercancel", false);
                respInfo.putBoolean("internalerror", false);
                respInfo.putByteArray("uvtoken", new AuthVerifier().generateNonce(m_context, null, aaid));
                break;
            case 1:
                respInfo.putBoolean("usercancel", true);
                break;
            case -1:
                respInfo.putBoolean("verifyfail", true);
                break;
            case -2:
                respInfo.putBoolean("wrapfail", true);
                break;
            default:
                respInfo.putBoolean("internalerror", true);
                // The code is negated; for example, -5 becomes 5, and an unlisted positive code
                // such as 2 becomes -2.
                respInfo.putShort("internalerrorcode", (short) (resultCode * -1));
                break;
        }
        backToHandler(stage, respInfo);
    }

    @Override
    public void openSetupDialog(byte[] aaid, Bundle result, Bundle addInfo) {
        // The first entry carries no result yet, so the prompt is started and the method returns
        // without answering.
        if (!result.containsKey("resultCode")) {
            startPrompt(aaid, RequestUserFingerForInit, result);
            return;
        }
        answer(3, aaid, result);
    }

    @Override
    public void openRegisterInputDialog(byte[] aaid, Bundle result, Bundle addInfo) {
        if (!result.containsKey("resultCode")) {
            startPrompt(aaid, RequestUserFingerForAuth, result);
            return;
        }
        answer(8, aaid, result);
    }

    @Override
    public void openAuthenticateInputDialog(byte[] aaid, Bundle result, Bundle addInfo) {
        if (!result.containsKey("resultCode")) {
            startPrompt(aaid, RequestUserFingerForAuth, result);
            return;
        }
        answer(4, aaid, result);
    }
}
