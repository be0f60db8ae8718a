/*
 * Answers every stage at once, with no screen. Each answer carries a fresh user-verification token
 * from AuthVerifier. Setup answers stage 3, register stage 5 and authenticate stage 4. The result
 * and addInfo bundles are ignored, and the enrollment checks and reset always succeed.
 */
package com.dalleria.oms.asm.api.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.process.AuthVerifier;
import com.dalleria.oms.auth.storage2.AuthDatabase;

/** The authenticator that verifies no user: every stage is answered at once, with no screen. */
public class ASMAccessSilentDlgHelper extends ASMAccessDlgHelper {

    public ASMAccessSilentDlgHelper(ASMProcessorActivity activity, AsmDbHelper asmDbHelper, AuthDatabase authDbHelper, Handler handler) {
        super(activity, asmDbHelper, authDbHelper, handler);
    }

    @Override
    public boolean isEnrollment(Bundle addInfo) {
        return true;
    }

    @Override
    public boolean isEvaluate(Bundle addInfo) {
        return true;
    }

    @Override
    public boolean resetEnrollment(String aaid, boolean all, Bundle addInfo) {
        return true;
    }

    private void answer(int stage, byte[] aaid) {
        byte[] uvToken = new AuthVerifier().generateNonce(m_context, null, aaid);
        // With no token, the request ends through returnErrorResponse, and the handler gets no
        // message.
        if (uvToken == null) {
            returnErrorResponse();
            return;
        }
        Bundle respInfo = new Bundle();
        respInfo.putBoolean("usercancel", false);
        respInfo.putBoolean("internalerror", false);
        respInfo.putByteArray("uvtoken", uvToken);
        Message msg = m_handler.obtainMessage();
        msg.what = stage;
        msg.setData(respInfo);
        m_handler.sendMessage(msg);
    }

    @Override
    public void openSetupDialog(byte[] aaid, Bundle result, Bundle addInfo) {
        answer(3, aaid);
    }

    @Override
    public void openRegisterInputDialog(byte[] aaid, Bundle result, Bundle addInfo) {
        answer(5, aaid);
    }

    @Override
    public void openAuthenticateInputDialog(byte[] aaid, Bundle result, Bundle addInfo) {
        answer(4, aaid);
    }
}
