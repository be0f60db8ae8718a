package com.dalleria.oms.asm.api;

import android.os.Handler;
import android.os.Looper;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.command.RegisterRequest;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AuthenticatorRecord;
import com.dalleria.oms.auth.storage2.AuthDatabase;

/**
 * Base of the ASM's Register processors: a Handler whose stage is the message's {@code what},
 * holding the request, the chosen authenticator and the answer being built.
 */
public abstract class ASMRegProc extends Handler {
    protected int mCurrentStage;
    protected String mRequest;
    protected RegisterRequest mASMRequest;
    protected short mASMResponseCode;
    protected String mASMResponseMessage;
    protected AuthenticatorRecord mSelectedAuthenticator;
    protected AsmDbHelper mASMDbHelper;
    protected AuthDatabase mAuthDbHelper;
    protected ASMProcessorActivity mActivity;

    public ASMRegProc(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper, AuthDatabase authDatabase) {
        super(Looper.getMainLooper());
        this.mActivity = activity;
        this.mRequest = request;
        this.mASMDbHelper = asmDbHelper;
        this.mAuthDbHelper = authDatabase;
        this.mCurrentStage = 0;
        this.mASMResponseCode = (short) 1;
    }

    /** Parses the Register request JSON; null when it is not one. */
    public RegisterRequest createRegisterRequest() {
        try {
            RegisterRequest request = RegisterRequest.fromJson(this.mRequest);
            if (request == null || request.getRequestData() == null || request.getAuthenticatorIndex() == null) {
                return null;
            }
            return request;
        } catch (Exception e) {
            return null;
        }
    }
}
