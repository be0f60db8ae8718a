/*
 * Answers a GetRegistrations request by listing the registration records of the authenticator
 * named in the request, grouped by app ID. The status is 0 with "appRegs" when the authenticator
 * is found. It is 1 with no response data when the request cannot be parsed or the authenticator
 * is unknown. getRegistrations writes the JSON into an intent, and responseMessage reads it back.
 */
package com.dalleria.oms.asm.api.proc_dialog;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.command.ASMRequest;
import com.dalleria.oms.asm.command.AppRegistration;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AsmRegisterRecord;
import com.dalleria.oms.asm.store.AuthenticatorRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The ASM's GetRegistrations request: the apps and key IDs registered with an authenticator. */
public class ASMGetRegistrationsHandler extends ASMSingleStepHandler {

    public ASMGetRegistrationsHandler(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper) {
        super(activity, request, asmDbHelper);
    }

    @Override
    protected String responseMessage() {
        return getRegistrations(new Intent()).getStringExtra("message");
    }

    /** Puts the GetRegistrations response JSON in the intent's "message". */
    public Intent getRegistrations(Intent intent) {
        short status = 1;
        JsonObject responseData = null;
        AuthenticatorRecord authenticator = null;
        // Only parsing and lookup are inside the try block. Any failure there leaves authenticator
        // null, which gives status 1.
        try {
            ASMRequest request = ASMRequest.fromJson(this.mRequest);
            if (request != null && request.getAuthenticatorIndex() != null && this.mASMDbHelper != null) {
                authenticator = this.mASMDbHelper.findAuthenticator(request.getAuthenticatorIndex());
            }
        } catch (Exception e) {
            authenticator = null;
        }
        if (authenticator != null) {
            // LinkedHashMap keeps apps in the order they first appear. For example, records
            // (A,k1), (B,k2), (A,k3) give A:[k1,k3] then B:[k2].
            Map<String, ArrayList<String>> byApp = new LinkedHashMap<>();
            for (AsmRegisterRecord record : this.mASMDbHelper.loadRecords()) {
                if (!authenticator.getAaid().equals(record.getAaid())) {
                    continue;
                }
                ArrayList<String> keyIds = byApp.get(record.getAppId());
                if (keyIds == null) {
                    keyIds = new ArrayList<>();
                    byApp.put(record.getAppId(), keyIds);
                }
                keyIds.add(record.getKeyId());
            }
            AppRegistration[] appRegs = new AppRegistration[byApp.size()];
            int i = 0;
            for (Map.Entry<String, ArrayList<String>> e : byApp.entrySet()) {
                appRegs[i++] = new AppRegistration(e.getKey(), e.getValue().toArray(new String[0]));
            }
            responseData = new JsonObject();
            responseData.add("appRegs", new Gson().toJsonTree(appRegs));
            // An authenticator with no records still gets status 0 and an empty appRegs array.
            status = 0;
        }
        JsonObject response = new JsonObject();
        response.addProperty("statusCode", status);
        if (responseData != null) {
            response.add("responseData", responseData);
        }
        if (intent == null) {
            // A null intent is replaced, so the method always returns an intent carrying
            // "message".
            intent = new Intent();
        }
        intent.putExtra("message", response.toString());
        return intent;
    }
}
