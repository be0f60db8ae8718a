/*
 * Turns ASM answer strings into Gson objects and routes them. Discovery answers update
 * ASMManager's ASM list and counters. Operation answers are stored by request code in a shared map
 * until UAFProcessor.processResult has every answer it waits for, reads them with getResponses and
 * calls reset. The static helpers treat a missing or unreadable answer as an error status with no
 * response data, so callers never handle a parse exception.
 */
package com.priretec.fido.client.asm.process;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priretec.fido.uaf.application.UAFDefine;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.dalleria.oms.asm.command.AppRegistration;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the ASM's answers (FIDO UAF ASM API 1.0: {statusCode, responseData, exts}) and keeps
 * those of the running UAF operation, by request code, until the operation ends. GetInfo and
 * GetRegistrations answers fill ASMManager's list.
 */
public class ASMResponder {
    /**
     * A LinkedHashMap keeps insertion order, so assertions are built in the order the answers
     * arrived; a second answer under the same code replaces the first but keeps its place. Every
     * access locks the map itself.
     */
    private static final Map<Integer, JsonObject> responses = new LinkedHashMap<Integer, JsonObject>();

    /** A GetInfo answer: the ASM and its authenticators join ASMManager, whose registrations are asked next. */
    public static void onGetInfo(int requestCode, Intent data) {
        // addAsm must run first, so that the lookup by requestCode - ASMGetInfoReqCode finds the
        // ASM just added, which is index 0 for the code discover sends.
        ASMManager.addAsm(requestCode, data);
        ASM asm = ASMManager.getAsmList().get(requestCode - ASMManager.ASMGetInfoReqCode);
        JsonObject response = parse(data == null ? null : data.getStringExtra(UAFDefine.ASMMessage));
        JsonObject out = getResponseData(response);
        if (getStatusCode(response) == 0 && out != null) {
            // Both spellings of the key are accepted; the capitalised one is tried first.
            JsonElement list = out.has("Authenticators") ? out.get("Authenticators") : out.get("authenticators");
            if (list != null && list.isJsonArray()) {
                asm.addAuthenticatorInfos(GsonHolder.GSON.fromJson(list, AuthenticatorInfo[].class));
            }
        }
        // Alignment and counting run even after a failed answer, so discovery still completes,
        // with an ASM that has no authenticators.
        asm.alignRegistrations();
        ASMManager.currentASMCount++;

        AuthenticatorInfo[] all = ASMManager.getAllAuthenticators();
        // The positions this ASM's authenticators take when they come last in the full list; with
        // 3 already known and 2 new, all has 5 entries, first is 3, and the requests use positions
        // 3 and 4.
        int first = all.length - asm.getAuthenticatorInfos().size();
        // Raised before the GetRegistrations requests go out, so the count of expected answers
        // already includes them.
        ASMManager.availableAppRegisterCount += asm.getAuthenticatorInfos().size();
        for (int i = 0; i < asm.getAuthenticatorInfos().size(); i++) {
            ASMRequester.getRegistrations(first + i, asm.getAuthenticatorInfos().get(i));
        }
    }

    /** A GetRegistrations answer: the authenticator's registrations (appID and key IDs). */
    public static void onGetRegistrations(int requestCode, Intent data) {
        int position = requestCode - ASMManager.ASMGetRegistrationReqCode;
        JsonObject out = getResponseData(parse(data == null ? null : data.getStringExtra(UAFDefine.ASMMessage)));
        // Starts as an empty array, so a failed or missing answer still sets no registrations for
        // its authenticator and is still counted.
        AppRegistration[] registrations = new AppRegistration[0];
        if (out != null && out.has("appRegs") && out.get("appRegs").isJsonArray()) {
            registrations = GsonHolder.GSON.fromJson(out.get("appRegs"), AppRegistration[].class);
        }
        // Turns the overall position into one ASM and a local index; with ASM sizes [2, 3],
        // position 3 skips the first (3 is not below 2, leaving 1) and sets index 1 of the second.
        for (ASM asm : ASMManager.getAsmList()) {
            int size = asm.getAuthenticatorInfos().size();
            if (position < size) {
                asm.setAppRegistrations(position, registrations);
                break;
            }
            position -= size;
        }
        // Counted whether or not the position matched an ASM, so discovery can still complete.
        ASMManager.currentAppRegisterCount++;
    }

    /** Whether every ASM asked has told its authenticators and their registrations. */
    public static boolean isDiscoveryDone() {
        return ASMManager.isAsmCountReached() && ASMManager.isAppRegisterCountReached();
    }

    /** Reads an ASM response; null when it is missing or no JSON object. */
    public static JsonObject parse(String asmResponse) {
        if (asmResponse == null) {
            return null;
        }
        try {
            // parseString throws on malformed text; the catch below turns that into null.
            JsonElement element = JsonParser.parseString(asmResponse);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The response's statusCode; UAF_ASM_STATUS_ERROR (1) when it has none. */
    public static short getStatusCode(JsonObject response) {
        if (response == null || !response.has("statusCode") || response.get("statusCode").isJsonNull()) {
            return 1;
        }
        // A present statusCode is read as a short; 0 is the only value callers treat as success.
        return response.get("statusCode").getAsShort();
    }

    /** The response's responseData, or null. */
    public static JsonObject getResponseData(JsonObject response) {
        // Data that is absent or not an object, such as a string or an array, gives null.
        if (response == null || !response.has("responseData") || !response.get("responseData").isJsonObject()) {
            return null;
        }
        return response.getAsJsonObject("responseData");
    }

    public static void put(int requestCode, JsonObject response) {
        synchronized (responses) {
            responses.put(requestCode, response);
        }
    }

    public static Map<Integer, JsonObject> getResponses() {
        synchronized (responses) {
            // Returns a copy, so the caller can iterate while put or reset change the shared map.
            return new LinkedHashMap<Integer, JsonObject>(responses);
        }
    }

    public static void reset() {
        synchronized (responses) {
            responses.clear();
        }
    }
}
