/*
 * Each dialog call posts a Message to the caller's Handler instead of showing a screen. Setup and
 * registration send a Bundle with "internalerror" set to true and the stage as what;
 * resetEnrollment sends a bare message 2. Instances come only from getInstance, which stores its
 * arguments. release drops the context, activity and database references but keeps the Handler and
 * AAID, so answers still go out after it.
 */
package com.priretec.fido.sw.asm.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.storage2.AuthDatabase;

/**
 * The user-verification helper for an AAID that none of this ASM's own screens serves (an
 * authenticator reached through an authenticator SDK). No such SDK is part of the app, so each
 * stage is answered with the ASM's internal error.
 */
public class ASMAccessDlgSDKHelper {

    private Context m_context;
    private AsmDbHelper m_asmDbHelper;
    private AuthDatabase m_authDbHelper;
    private Handler m_handler;
    private String m_aaid;
    private ASMProcessorActivity m_activity;

    private ASMAccessDlgSDKHelper() {
    }

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }

    public static ASMAccessDlgSDKHelper getInstance(Context context, AsmDbHelper asmDbHelper, AuthDatabase authDbHelper,
                                                    Handler handler, String aaid, ASMProcessorActivity activity) {
        // Returns null rather than throwing when handler or aaid is missing, so callers must
        // check; the context, databases and activity may be null.
        if (handler == null || aaid == null) {
            return null;
        }
        ASMAccessDlgSDKHelper helper = new ASMAccessDlgSDKHelper();
        helper.m_context = context;
        helper.m_asmDbHelper = asmDbHelper;
        helper.m_authDbHelper = authDbHelper;
        helper.m_handler = handler;
        helper.m_aaid = aaid;
        helper.m_activity = activity;
        return helper;
    }

    /**
     * The receiver tells the stages apart by what and finds the failure under the "internalerror"
     * key; obtainMessage ties the message to this Handler.
     */
    private void answer(int stage) {
        Bundle data = new Bundle();
        data.putBoolean("internalerror", true);
        Message msg = m_handler.obtainMessage();
        msg.what = stage;
        msg.setData(data);
        m_handler.sendMessage(msg);
    }

    /** Setup (enrollment) of the user: answered at stage 3. */
    public void openSetupDlg(Bundle result, Bundle addInfo) {
        answer(3);
    }

    /** User verification for a registration: answered at the stage given. */
    public void openRegDlg(Bundle result, int stage, Bundle addInfo) {
        answer(stage);
    }

    /** Starts over with the setup of the user (stage 2). */
    public void resetEnrollment(Bundle result, Bundle addInfo) {
        // No Bundle is attached, so the receiver sees stage 2 with no "internalerror" flag.
        m_handler.sendEmptyMessage(2);
    }

    public void release() {
        m_context = null;
        m_activity = null;
        m_asmDbHelper = null;
        m_authDbHelper = null;
    }
}
