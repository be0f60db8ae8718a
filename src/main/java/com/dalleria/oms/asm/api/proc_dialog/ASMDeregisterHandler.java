/*
 * Runs a FIDO ASM Deregister request as a short chain of Handler stages. Stage 1 reads the
 * authenticator index and the "args" object, and looks up the authenticator. Stage 2 turns any
 * failure flags in the incoming bundle into a status, or otherwise deletes the matching
 * registrations. Stage 3 commits the ASM database and sends the status JSON to the client, with no
 * response data or message.
 */
package com.dalleria.oms.asm.api.proc_dialog;

import android.os.Bundle;
import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.command.ASMRequest;
import com.dalleria.oms.asm.command.ASMResponse;
import com.dalleria.oms.asm.command.DeregisterIn;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.storage2.AuthDatabase;

/**
 * The ASM's Deregister request, a Handler whose stage is the message's {@code what}:
 * 1 request and authenticator, 2 the user verification's result (a helper with a deregister
 * screen answers here; the built-in authenticator asks none) and the removal of the registrations,
 * 3 the response to the FIDO client.
 */
public class ASMDeregisterHandler extends ASMStageHandler {
    private DeregisterIn mArgs;

    public ASMDeregisterHandler(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper, AuthDatabase authDatabase) {
        // The last argument, 3, is the same number as the response stage.
        super(activity, request, asmDbHelper, authDatabase, 3);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            msg.what = this.mCurrentStage;
        }
        Bundle data = msg.getData();
        switch (msg.what) {
            case 1:
                this.mCurrentStage = 1;
                ASMRequest request;
                try {
                    request = ASMRequest.fromJson(this.mRequest);
                    // The request JSON is parsed a second time because the arguments are read as
                    // their own object. A missing "args" leaves mArgs null, and the request then
                    // ends with status 1.
                    JsonObject args = JsonParser.parseString(this.mRequest).getAsJsonObject().getAsJsonObject("args");
                    this.mArgs = args == null ? null : DeregisterIn.fromJson(args.toString());
                } catch (Exception e) {
                    request = null;
                }
                if (request == null || request.getAuthenticatorIndex() == null || this.mArgs == null
                        || this.mArgs.getAppID() == null) {
                    finish((short) 1);
                    return;
                }
                this.mSelectedAuthenticator = this.mASMDbHelper.findAuthenticator(request.getAuthenticatorIndex());
                if (this.mSelectedAuthenticator == null) {
                    finish((short) 1);
                    return;
                }
                // The empty message carries no flags, so stage 2 reached this way removes the
                // registrations straight away.
                sendEmptyMessage(2);
                return;
            case 2:
                this.mCurrentStage = 2;
                // The first flag set decides the status, in the same order the Authenticate
                // handler uses. An internal error code of 0 becomes 1.
                if (data.getBoolean("usercancel")) {
                    finish((short) 3);
                    return;
                } else if (data.getBoolean("verifyfail")) {
                    finish((short) 254);
                    return;
                } else if (data.getBoolean("wrapfail")) {
                    finish((short) 253);
                    return;
                } else if (data.getBoolean("internalerror")) {
                    short code = data.getShort("internalerrorcode", (short) 0);
                    finish(code == 0 ? (short) 1 : code);
                    return;
                }
                // Registrations are matched by the selected AAID and app ID together with the
                // request's key ID. The result of deleteRecords is not checked, so the status is 0
                // regardless.
                this.mASMDbHelper.deleteRecords(this.mSelectedAuthenticator.getAaid(), this.mArgs.getAppID(), this.mArgs.getKeyID());
                finish((short) 0);
                return;
            case 3:
                this.mCurrentStage = 3;
                ASMResponse response = new ASMResponse();
                response.setStatusCode(this.mASMResponseCode);
                // The database is committed whatever the status, before the response is built.
                this.mASMDbHelper.commit();
                Bundle bundle = new Bundle();
                bundle.putString("message", response.toJson());
                if (this.mActivity != null) {
                    this.mActivity.responseToFidoClient(bundle, -1);
                }
                return;
            default:
                return;
        }
    }
}
