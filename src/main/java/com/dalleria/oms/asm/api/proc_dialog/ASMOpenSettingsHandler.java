/*
 * Handles an OpenSettings request by sending an OpenSettings command, holding the authenticator's
 * index, to AuthSettingsProvider. It maps the reply to an ASM status of 0 or 1. A bad request, an
 * unknown authenticator, a null status, a non-zero status or any exception all give 1.
 */
package com.dalleria.oms.asm.api.proc_dialog;


import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.command.ASMRequest;
import com.dalleria.oms.asm.command.ASMResponse;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AuthenticatorRecord;
import com.dalleria.oms.auth.command.OpenSettingsCmd;
import com.dalleria.oms.auth.command.OpenSettingsCmdResp;
import com.dalleria.oms.auth.process.AuthSettingsProvider;

/** The ASM's OpenSettings request: the authenticator's OpenSettings command, its status as the ASM's. */
public class ASMOpenSettingsHandler extends ASMSingleStepHandler {

    public ASMOpenSettingsHandler(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper) {
        super(activity, request, asmDbHelper);
    }

    @Override
    protected String responseMessage() {
        ASMResponse response = new ASMResponse();
        response.setStatusCode(openSettings());
        return response.toJson();
    }

    private short openSettings() {
        try {
            ASMRequest request = ASMRequest.fromJson(this.mRequest);
            if (request == null || request.getAuthenticatorIndex() == null) {
                return 1;
            }
            AuthenticatorRecord authenticator = this.mASMDbHelper.findAuthenticator(request.getAuthenticatorIndex());
            if (authenticator == null) {
                return 1;
            }
            OpenSettingsCmd cmd = new OpenSettingsCmd();
            // The authenticator index is sent as a single byte.
            cmd.setValue(Byte.valueOf((byte) authenticator.getAuthenticatorIndex()));
            byte[] resp = new AuthSettingsProvider().openSettings(this.m_context, cmd.toBytes());
            Short status = OpenSettingsCmdResp.parse(resp).getValue();
            if (status == null) {
                return 1;
            }
            // Any non-zero authenticator status collapses to 1, so its exact value is not passed
            // on.
            return status == 0 ? (short) 0 : (short) 1;
        } catch (Exception e) {
            return 1;
        }
    }
}
