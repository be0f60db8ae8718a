/*
 * Adds a Register request slot to the staged processor. createRegisterRequest parses the raw
 * request string and returns the result; it does not store it in mASMRequest.
 */
package com.dalleria.oms.asm.api;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.command.RegisterRequest;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.storage2.AuthDatabase;

/**
 * Base of the ASM's Register processors: a stage processor whose request is a Register request.
 */
public abstract class ASMRegProc extends ASMProc {
    protected RegisterRequest mASMRequest;

    public ASMRegProc(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper, AuthDatabase authDatabase) {
        super(activity, request, asmDbHelper, authDatabase);
    }

    /** Parses the Register request JSON; null when it is not one. */
    public RegisterRequest createRegisterRequest() {
        try {
            RegisterRequest request = RegisterRequest.fromJson(this.mRequest);
            // A parsed object that lacks request data or an authenticator index counts as a
            // failure, so callers see only one case: null.
            if (request == null || request.getRequestData() == null || request.getAuthenticatorIndex() == null) {
                return null;
            }
            return request;
        } catch (Exception e) {
            return null;
        }
    }
}
