/*
 * Holds the shared state of a request that is processed stage by stage. Because the class is a
 * Handler, messages sent to it, such as the user-verification helpers' answers, are handled on the
 * main thread.
 */
package com.dalleria.oms.asm.api;

import android.os.Handler;
import android.os.Looper;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AuthenticatorRecord;
import com.dalleria.oms.auth.storage2.AuthDatabase;

/**
 * Base of the ASM's request processors that go by stages: a Handler on the main looper whose
 * stage is the message's {@code what}, holding the request, the stores, the chosen authenticator
 * and the answer being built.
 */
public abstract class ASMProc extends Handler {
    protected int mCurrentStage;
    protected String mRequest;
    protected short mASMResponseCode;
    protected String mASMResponseMessage;
    protected AuthenticatorRecord mSelectedAuthenticator;
    protected AsmDbHelper mASMDbHelper;
    protected AuthDatabase mAuthDbHelper;
    protected ASMProcessorActivity mActivity;

    public ASMProc(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper, AuthDatabase authDatabase) {
        // The main looper makes handleMessage run on the UI thread, whatever thread builds the
        // processor.
        super(Looper.getMainLooper());
        this.mActivity = activity;
        this.mRequest = request;
        this.mASMDbHelper = asmDbHelper;
        this.mAuthDbHelper = authDatabase;
        // Every processor begins at stage 0.
        this.mCurrentStage = 0;
        // The response code starts at 1 until a subclass sets another.
        this.mASMResponseCode = (short) 1;
    }
}
