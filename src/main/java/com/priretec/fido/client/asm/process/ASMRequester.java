/*
 * Builds ASM request JSON and hands each request to a new ASMProcessorActivity, together with
 * UAFClient's handler, so answers come back later as handler messages. discover must run first. It
 * stores the context in sContext, which getRegistrations always uses and send uses when it has no
 * activity. register and authenticate read the final challenge, username and transactions that
 * UAFProcessor prepared, so they only make sense after UAFProcessor.processRequest has parsed a
 * request.
 */
package com.priretec.fido.client.asm.process;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.priretec.fido.client.process.UAFClient;
import com.priretec.fido.client.process.UAFProcessor;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.priretec.fido.uaf.application.UAFDefine;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.priretec.fido.uaf.protocol.Transaction;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.command.ASMRequest;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends the UAF client's requests to the ASM (FIDO UAF ASM API 1.0), the in-process
 * ASMProcessorActivity. It answers on UAFClient's handler with what = the request code: the
 * request type's code (ASMManager) plus a position (the ASM's for GetInfo, the authenticator's in
 * ASMManager for GetRegistrations, in UAFClient's list for Register, Authenticate, Deregister).
 */
public class ASMRequester {
    private static final String CLASS_NAME = "ASMRequester";

    /**
     * Set by discover and cleared by reset; while it is null, getRegistrations and a send without
     * an activity pass a null context to the ASM.
     */
    private static Context sContext;

    /**
     * Asks each ASM for its authenticators (GetInfo, request code GetInfo + the ASM's position).
     * The answers come back on UAFClient's handler; ASMResponder lists them in ASMManager and asks
     * for their registrations, then the request runs again.
     */
    public static void discover(Context context) throws UAFException {
        if (context == null) {
            // Without a context no ASM can be asked, so discovery stops at once with error 255.
            throw new UAFException(255, "no context");
        }
        sContext = context;

        // Only the request type is set, because GetInfo names no authenticator and takes no args.
        ASMRequest request = new ASMRequest();
        request.setRequestType(UAFDefine.ASMGetInfo);
        Bundle bundle = new Bundle();
        bundle.putString(UAFDefine.ASMMessage, request.toJson());

        // the in-process ASM is the only one
        ASMManager.availableASMCount = 1;
        // Each request gets its own ASMProcessorActivity, wired to UAFClient's handler before
        // process. The code ASMGetInfoReqCode plus position 0 lets onGetInfo find this single ASM
        // at index 0 of ASMManager's list.
        ASMProcessorActivity asm = new ASMProcessorActivity();
        asm.setFidoClientResponseHandler(UAFClient.getInstance().getUafHandler());
        asm.process(bundle, ASMManager.ASMGetInfoReqCode, context);
    }

    public static void discover(Activity activity) {
        try {
            // The cast picks the Context overload; a failure is only logged with its code, so
            // callers of this overload never learn that discovery did not start.
            discover((Context) activity);
        } catch (UAFException e) {
            OnePassLogger.e(CLASS_NAME, "discover", String.valueOf(e.getErrorCode()));
        }
    }

    /** GetRegistrations of one authenticator; position is its place in ASMManager.getAllAuthenticators(). */
    static void getRegistrations(int position, AuthenticatorInfo info) {
        ASMRequest request = new ASMRequest();
        request.setRequestType(UAFDefine.ASMGetRegister);
        // authenticatorIndex tells the ASM which authenticator to list; the position added to the
        // request code is separate and is what onGetRegistrations uses to file the answer.
        request.setAuthenticatorIndex(info.getAuthenticatorIndex());
        Bundle bundle = new Bundle();
        bundle.putString(UAFDefine.ASMMessage, request.toJson());

        ASMProcessorActivity asm = new ASMProcessorActivity();
        asm.setFidoClientResponseHandler(UAFClient.getInstance().getUafHandler());
        // For example, the authenticator at position 3 is asked with ASMGetRegistrationReqCode +
        // 3.
        asm.process(bundle, ASMManager.ASMGetRegistrationReqCode + position, sContext);
    }

    /** ASM Register (RegisterIn: appID, username, finalChallenge, attestationType). */
    public static void register(Activity activity, String appID, AuthenticatorInfo info) {
        JsonObject args = new JsonObject();
        args.addProperty("appID", appID);
        // With no registration request held, Gson's addProperty stores a JSON null for username
        // rather than leaving the field out.
        args.addProperty("username", UAFProcessor.getRegistrationRequest() == null ? null
                : UAFProcessor.getRegistrationRequest().getUsername());
        args.addProperty("finalChallenge", UAFProcessor.getFinalChallenge());
        Short[] attestationTypes = info.getAttestationTypes();
        if (attestationTypes != null && attestationTypes.length > 0) {
            // Only the first attestation type is sent; with none, the field is left out.
            args.addProperty("attestationType", attestationTypes[0]);
        }
        send(activity, UAFDefine.ASMRegister, ASMManager.ASMRegisterReqCode, info, args);
    }

    /** ASM Authenticate (AuthenticateIn: appID, keyIDs, finalChallenge, transaction). */
    public static void authenticate(Activity activity, String appID, AuthenticatorInfo info) {
        JsonObject args = new JsonObject();
        args.addProperty("appID", appID);
        if (info.getKeyID() != null) {
            // keyIDs go in only when the authenticator has key IDs; the shared Gson turns them
            // into a JSON tree.
            args.add("keyIDs", GsonHolder.GSON.toJsonTree(info.getKeyID()));
        }
        args.addProperty("finalChallenge", UAFProcessor.getFinalChallenge());
        Transaction[] transactions = UAFProcessor.getTransactions();
        if (transactions != null) {
            JsonArray list = new JsonArray();
            for (Transaction transaction : transactions) {
                // A transaction goes to this authenticator when the authenticator names no content
                // type or when the types match ignoring case; with "text/plain", a text/plain and
                // an image/png transaction give a list holding only the first.
                if (transaction != null && (info.getTcDisplayContentType() == null
                        || info.getTcDisplayContentType().equalsIgnoreCase(transaction.getContentType()))) {
                    list.add(GsonHolder.GSON.toJsonTree(transaction));
                }
            }
            // When no transaction passes, the field is left out rather than sent as an empty
            // array.
            if (list.size() > 0) {
                args.add("transaction", list);
            }
        }
        send(activity, UAFDefine.ASMAuthenticate, ASMManager.ASMAuthenticateReqCode, info, args);
    }

    /** ASM Deregister (DeregisterIn: appID, keyID). */
    public static void deregister(Activity activity, String appID, AuthenticatorInfo info, String keyID) {
        JsonObject args = new JsonObject();
        args.addProperty("appID", appID);
        args.addProperty("keyID", keyID);
        send(activity, UAFDefine.ASMDeregister, ASMManager.ASMDeRegisterReqCode, info, args);
    }

    private static void send(Activity activity, String requestType, int baseCode, AuthenticatorInfo info, JsonObject args) {
        // A null activity falls back to the context stored by discover.
        Context context = (activity != null) ? activity : sContext;

        // the authenticator's position in UAFClient's list makes the request code's low bits
        UAFClient client = UAFClient.getInstance();
        AuthenticatorInfo[] infos = client.getAuthenticatorInfos();
        // indexOf uses equals. For example, with the list [A, B] and info C, C is appended, the
        // list becomes [A, B, C], the position is 2 and the request code is baseCode + 2.
        int position = (infos == null) ? -1 : Arrays.asList(infos).indexOf(info);
        if (position < 0) {
            ArrayList<AuthenticatorInfo> list = new ArrayList<AuthenticatorInfo>();
            if (infos != null) {
                list.addAll(Arrays.asList(infos));
            }
            list.add(info);
            position = list.size() - 1;
            // The extended list replaces UAFClient's, so processResult's schemeOf can later map
            // this request code back to the same authenticator.
            client.setAuthenticatorInfos(list.toArray(new AuthenticatorInfo[list.size()]));
        }

        // Starts from the JSON of a default ASMRequest, so its other fields keep their defaults,
        // then overrides the request type, the authenticator index and the args.
        JsonObject request = GsonHolder.GSON.toJsonTree(new ASMRequest()).getAsJsonObject();
        request.addProperty("requestType", requestType);
        request.addProperty("authenticatorIndex", info.getAuthenticatorIndex());
        request.add("args", args);

        Bundle bundle = new Bundle();
        bundle.putString(UAFDefine.ASMMessage, request.toString());
        // The additional info that processRequest took from the caller's extras travels with every
        // operation request.
        if (UAFProcessor.getAdditionalInfo() != null) {
            bundle.putString("additionalinfo", UAFProcessor.getAdditionalInfo());
        }

        OnePassLogger.i(CLASS_NAME, "send", requestType + " " + (baseCode + position));
        ASMProcessorActivity asm = new ASMProcessorActivity();
        asm.setFidoClientResponseHandler(client.getUafHandler());
        // The answer arrives on UAFClient's handler under baseCode + position.
        asm.process(bundle, baseCode + position, context);
    }

    public static void reset() {
        // After reset, discover must run again before getRegistrations, or before a send with no
        // activity, has a context to pass.
        sContext = null;
    }
}
