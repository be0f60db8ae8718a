/*
 * Drives the register operation as a staged message loop on top of ASMRegProc. handleMessage reads
 * the stage from the message and stores it in the inherited mCurrentStage. It then either moves on
 * by sending the next stage number or jumps to stage 10, which answers the FIDO client. Stage 1
 * builds the request and finds the authenticator through the database helper, while stages 2 to 5
 * only record the stage number. Each failure in stage 1 sets mASMResponseCode to 1 before sending
 * 10, so the reply carries that status.
 */
package com.dalleria.oms.asm.api.proc_tz;

import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.api.ASMRegProc;
import com.dalleria.oms.asm.command.RegisterRequest;
import com.dalleria.oms.asm.command.RegisterResponse;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.storage2.AuthDatabase;

public class ASMRegProcTZ extends ASMRegProc {
    public ASMRegProcTZ(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper, AuthDatabase authDatabase) {
        super(activity, request, asmDbHelper, authDatabase);
    }

    @Override
    public void handleMessage(Message msg) {
        // A message with what 0 carries no stage of its own, so it re-runs the stage already
        // stored in mCurrentStage.
        if (msg.what == 0) {
            msg.what = this.mCurrentStage;
        }
        switch (msg.what) {
            case 1:
                this.mCurrentStage = 1;
                // createRegisterRequest is inherited; its result is stored in mASMRequest before
                // the null check, so a failed build leaves mASMRequest null.
                RegisterRequest request = createRegisterRequest();
                this.mASMRequest = request;
                if (request == null) {
                    this.mASMResponseCode = 1;
                    sendEmptyMessage(10);
                    return;
                } else {
                    short authenticatorIndex = request.getAuthenticatorIndex();
                    // Looks up the stored authenticator by the index named in the request; a null
                    // result means none matches, and it is handled the same way as a null request.
                    this.mSelectedAuthenticator = this.mASMDbHelper.findAuthenticator(authenticatorIndex);
                    if (this.mSelectedAuthenticator == null) {
                        this.mASMResponseCode = 1;
                        sendEmptyMessage(10);
                        return;
                    } else {
                        // Success here only moves on to stage 2, which records the stage and sends
                        // nothing further.
                        sendEmptyMessage(2);
                    }
                }
                break;
            case 2:
                this.mCurrentStage = 2;
                break;
            case 3:
                this.mCurrentStage = 3;
                break;
            case 4:
                this.mCurrentStage = 4;
                break;
            case 5:
                this.mCurrentStage = 5;
                break;
            case 10:
                this.mCurrentStage = 10;
                // The response holds only the status code; getMessage turns it into the bundle's
                // "message" entry before responseToFidoClient is called with -1.
                RegisterResponse response = new RegisterResponse();
                response.setStatus(this.mASMResponseCode);
                Bundle bundle = new Bundle();
                bundle.putString("message", response.getMessage());
                this.mActivity.responseToFidoClient(bundle, -1);
                break;
        }
    }
}
