/*
 * Common base for the user-verification helpers. It holds the requesting activity, both stores and
 * the handler to answer, and declares the enrollment checks and three dialog entry points. The
 * constructor does not set m_context, so setContext must be called before a subclass method that
 * uses it. isPreDlgHelper decides by AAID whether this family handles an authenticator: it checks
 * the built-in list first, then the store.
 */
package com.dalleria.oms.asm.api.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.ASMConst;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.storage2.AuthDatabase;

/**
 * Base of the user-verification helpers: each opens its screen for a stage of the ASM handler
 * and, when the screen's result comes back, sends the handler that stage's answer.
 */
public abstract class ASMAccessDlgHelper {
    protected Handler m_handler;
    protected Context m_context;
    protected ASMProcessorActivity m_activity;
    protected AsmDbHelper m_asmDbHelper;
    protected AuthDatabase m_authDbHelper;
    /**
     * Starts at zero for each helper; nothing in this class changes it.
     */
    protected int m_wrongPasscodeCnt;

    public ASMAccessDlgHelper(ASMProcessorActivity activity, AsmDbHelper asmDbHelper, AuthDatabase authDbHelper, Handler handler) {
        this.m_activity = activity;
        this.m_asmDbHelper = asmDbHelper;
        this.m_authDbHelper = authDbHelper;
        this.m_handler = handler;
        this.m_wrongPasscodeCnt = 0;
    }

    /**
     * True for the AAIDs of this ASM's own authenticators (the built-in ones it installed), whose
     * screens these helpers show; other AAIDs go to an authenticator SDK's helper.
     */
    public static boolean isPreDlgHelper(String aaid) {
        // A null AAID is never treated as one of this ASM's own.
        if (aaid == null) {
            return false;
        }
        // A match in the constant list returns early without reading the store.
        for (String own : ASMConst.aaids) {
            if (own.equals(aaid)) {
                return true;
            }
        }
        // Any AAID not in the list is decided by AsmDbHelper.
        return AsmDbHelper.isOwnAuthenticator(aaid);
    }

    public void setContext(Context context) {
        this.m_context = context;
    }

    /** Ends the request with the ASM's error status. */
    public void returnErrorResponse() {
        // With no activity the call does nothing, and the request is not ended.
        if (this.m_activity != null) {
            this.m_activity.returnErrorResponseFromHelper();
        }
    }

    public abstract boolean isEnrollment(Bundle addInfo);

    public abstract boolean isEvaluate(Bundle addInfo);

    public abstract boolean resetEnrollment(String aaid, boolean all, Bundle addInfo);

    public abstract void openSetupDialog(byte[] aaid, Bundle result, Bundle addInfo);

    public abstract void openRegisterInputDialog(byte[] aaid, Bundle result, Bundle addInfo);

    public abstract void openAuthenticateInputDialog(byte[] aaid, Bundle result, Bundle addInfo);
}
