/*
 * Drives one UAF request at a time through static state. processRequest reads the caller's intent
 * and waits until ASM discovery is done. It then prepares the matching authenticator groups and
 * either asks the single group's authenticators directly or lets the user choose through
 * AsmListActivity. Every ASM answer arrives in processResult, which also feeds discovery answers
 * to ASMResponder and restarts the request when discovery ends. The fields processRequest sets are
 * read later by processResult and ASMRequester, so they must stay intact until the answer is sent.
 */
package com.priretec.fido.client.process;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.JsonObject;
import com.priretec.fido.client.asm.process.ASMManager;
import com.priretec.fido.client.asm.process.ASMRequester;
import com.priretec.fido.client.asm.process.ASMResponder;
import com.priretec.fido.client.asm.ui.AsmListActivity;
import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.application.DiscoveryData;
import com.priretec.fido.uaf.application.UAFDefine;
import com.priretec.fido.uaf.application.UAFMessage;
import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.processor.AuthReq;
import com.priretec.fido.uaf.processor.DeregReq;
import com.priretec.fido.uaf.processor.RegReq;
import com.priretec.fido.uaf.protocol.AuthenticationResponse;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.priretec.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.priretec.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.priretec.fido.uaf.protocol.DeregisterAuthenticator;
import com.priretec.fido.uaf.protocol.OperationHeader;
import com.priretec.fido.uaf.protocol.RegistrationRequest;
import com.priretec.fido.uaf.protocol.RegistrationResponse;
import com.priretec.fido.uaf.protocol.Transaction;
import com.priretec.fido.uaf.protocol.Version;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * The UAF client's core (FIDO UAF Application API 1.0 and Protocol 1.0): reads the caller's
 * intent (UAFIntentType DISCOVER, CHECK_POLICY or UAF_OPERATION), runs the request's processor
 * (parse, checks, policy match, final challenge), asks the chosen authenticators through the
 * ASM, builds the UAF response from the ASM's answers and hands it to UAFClient.
 */
public class UAFProcessor {
    private static final String CLASS_NAME = "UAFProcessor";

    /**
     * Kept from the caller's intent; the chooser's cancel answer is tagged with it.
     */
    private static String intentType;
    /**
     * "Reg", "Auth" or "Dereg" while a request runs; processResult refuses to build a response
     * while it is null.
     */
    private static String operation;
    private static RegReq regReq;
    private static AuthReq authReq;
    /**
     * Copied, together with the final challenge, into the registration or authentication response.
     */
    private static OperationHeader header;
    private static String finalChallenge;
    private static String appID;
    private static String additionalInfo;
    /**
     * Each inner array is one group of authenticators used together; with exactly one group, all
     * of its authenticators are asked at once.
     */
    private static AuthenticatorInfo[][] authenticatorInfos;
    /**
     * ASM answers still awaited; it is set before the requests go out and counted down by
     * processResult, which builds the response at 0.
     */
    private static int pendingResponses;

    public static void reset() {
        // Clears only this class's fields; ASMManager and ASMResponder keep their own state until
        // their own resets.
        intentType = null;
        operation = null;
        regReq = null;
        authReq = null;
        header = null;
        finalChallenge = null;
        appID = null;
        additionalInfo = null;
        authenticatorInfos = null;
        pendingResponses = 0;
    }

    public static AuthenticatorInfo[][] getAuthenticatorInfos() {
        return authenticatorInfos;
    }

    public static RegistrationRequest getRegistrationRequest() {
        // Null outside a registration, so ASMRequester can ask for the username safely at any
        // time.
        return regReq == null ? null : regReq.getRegistrationRequest();
    }

    /** The final challenge parameters (Base64URL) the authenticators sign. */
    public static String getFinalChallenge() {
        return finalChallenge;
    }

    public static Transaction[] getTransactions() {
        return authReq == null ? null : authReq.getRequest().getTransaction();
    }

    public static String getAdditionalInfo() {
        return additionalInfo;
    }

    public static void processRequest(Context context, Intent intent) throws UAFException {
        Bundle extras = (intent == null) ? null : intent.getExtras();
        if (extras == null) {
            // An intent without extras carries no request, so error 6.
            throw new UAFException(6, "no request");
        }
        // Stored before the discovery check, so a request that has to wait still knows its type.
        intentType = extras.getString(UAFDefine.UAFIntentType);
        OnePassLogger.i(CLASS_NAME, "processRequest", String.valueOf(intentType));

        // Returns without answering; the caller gets its answer when the request runs again.
        if (!ASMResponder.isDiscoveryDone()) {
            // the ASMs are still telling their authenticators: UAFClient's standard handler
            // runs the request again when they have
            return;
        }

        if (UAFDefine.UAFDiscover.equals(intentType)) {
            answerDiscover(context);
            return;
        }
        if (!UAFDefine.UAFCheckPolicy.equals(intentType) && !UAFDefine.UAFOperation.equals(intentType)) {
            // Any other intent type is refused with error 6.
            throw new UAFException(6, "UAFIntentType");
        }

        String message = extras.getString(UAFDefine.UAFMessage);
        UAFMessage uafMessage = (message == null) ? null : UAFMessage.fromJson(message);
        if (uafMessage == null || uafMessage.getUafProtocolMessage() == null) {
            throw new UAFException(6, "message");
        }
        String protocolMessage = uafMessage.getUafProtocolMessage();
        String channelBinding = extras.getString(UAFDefine.UAFChannelBindings);
        // Kept for ASMRequester.send, which forwards it with every operation request.
        additionalInfo = extras.getString("additionalinfo");

        String facetID;
        try {
            // The facet ID comes from the app itself; an origin in the extras goes through
            // resolveFacetId, which starts from that value.
            facetID = UAFFacetID.computeFacetId(context);
            String origin = extras.getString(UAFDefine.UAFOrigin);
            if (origin != null) {
                facetID = UAFFacetID.resolveFacetId(context, origin, facetID);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup while finding the facet ID ends the request with error -14.
            throw new UAFException(-14, e.getMessage());
        }

        // An unreadable message gives "", which falls through to the error 6 branch.
        operation = PatternParser.getOperationType(protocolMessage);
        try {
            if ("Reg".equals(operation)) {
                regReq = new RegReq();
                regReq.parseRequest(protocolMessage);
                regReq.setAuthInfos(ASMManager.getAllAuthenticators());
                // prepare runs the request's checks, the policy match and the final challenge, and
                // returns the matching groups.
                authenticatorInfos = regReq.prepare(facetID, channelBinding);
                header = regReq.getRegistrationRequest().getHeader();
                finalChallenge = regReq.getFcp();
                // Without an appID in the request, the facet ID stands in as the appID.
                appID = (regReq.getAppId() != null) ? regReq.getAppId() : facetID;
            } else if ("Auth".equals(operation)) {
                authReq = new AuthReq();
                authReq.parseRequest(protocolMessage);
                // Without a header no appID is read, so the facet ID is used.
                String requestAppID = authReq.getRequest().getHeader() == null ? null : authReq.getAppId();
                appID = (requestAppID != null) ? requestAppID : facetID;
                // The appID has to be resolved first, because it selects which registered
                // authenticators are offered.
                authReq.setAuthInfos(ASMManager.getAuthenticatorsByAppId(appID));
                authenticatorInfos = authReq.prepare(facetID, channelBinding);
                header = authReq.getRequest().getHeader();
                finalChallenge = authReq.getFcp();
            } else if ("Dereg".equals(operation)) {
                DeregReq deregReq = new DeregReq();
                deregReq.parseRequest(protocolMessage);
                DeregisterAuthenticator[] authenticators = deregReq.validateAndGetAuthenticators();
                appID = (deregReq.getAppId() != null) ? deregReq.getAppId() : facetID;
                // A policy check for deregistration succeeds without asking any ASM.
                if (UAFDefine.UAFCheckPolicy.equals(intentType)) {
                    answer(UAFDefine.UAFCheckPolicyRet, 0, null, null);
                    return;
                }
                deregister(context, authenticators);
                return;
            } else {
                throw new UAFException(6, "op");
            }
        } catch (InvalidException e) {
            // The processor's error code is kept unchanged in the UAFException.
            throw new UAFException(e.getErrorCode(), e.getMessage());
        }

        if (authenticatorInfos == null || authenticatorInfos.length == 0) {
            // No group matched the policy, so error 5.
            throw new UAFException(5, "no suitable authenticator");
        }
        if (UAFDefine.UAFCheckPolicy.equals(intentType)) {
            // A policy check ends here with success; nothing is sent to the ASM.
            answer(UAFDefine.UAFCheckPolicyRet, 0, null, null);
            return;
        }

        if (authenticatorInfos.length == 1) {
            // one choice: straight on to the ASM
            Activity activity = (context instanceof Activity) ? (Activity) context : null;
            // Set before any request goes out, so every answer finds the count ready to decrement.
            pendingResponses = authenticatorInfos[0].length;
            for (AuthenticatorInfo info : authenticatorInfos[0]) {
                if ("Reg".equals(operation)) {
                    ASMRequester.register(activity, appID, info);
                } else {
                    ASMRequester.authenticate(activity, appID, info);
                }
            }
            return;
        }
        // Two or more groups leave the choice to the user.
        startChooser(context);
    }

    /** Lets the user choose among the matching authenticator groups. */
    private static void startChooser(Context context) {
        // A copy taken at launch, so the cancel answer keeps this type even if the static field
        // changes before the user decides.
        final String chooserIntentType = intentType;
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only RESULT_OK carries the chosen AAIDs; any other result cancels the operation.
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> aaids = resultData.getStringArrayList(SignatureVerifier.decode(""));
                    runForAaids(aaids);
                } else {
                    resultData.putString(UAFDefine.UAFIntentType, chooserIntentType);
                    UAFClient.getInstance().sendResult(resultData, Activity.RESULT_CANCELED);
                }
            }
        };
        Intent chooser = new Intent(context, AsmListActivity.class);
        chooser.putExtra(AsmListActivity.uiUAFAppID, appID);
        chooser.putExtra(AsmListActivity.uiUAFType, operation);
        // The receiver is copied through a Parcel so the chooser's result can reach it.
        chooser.putExtra(SignatureVerifier.decode(""), RaonUtil.GetReceiverForSending(receiver));
        if (!(context instanceof Activity)) {
            // The platform requires FLAG_ACTIVITY_NEW_TASK when a non-Activity context starts an
            // activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    private static void runForAaids(ArrayList<String> aaids) {
        ArrayList<AuthenticatorInfo> chosen = new ArrayList<AuthenticatorInfo>();
        if (aaids != null && authenticatorInfos != null) {
            for (AuthenticatorInfo[] group : authenticatorInfos) {
                for (AuthenticatorInfo info : group) {
                    // Collects across all groups without duplicates; with groups [[A, B], [A, C]]
                    // and the AAIDs of A and C chosen, the result is [A, C].
                    if (info != null && aaids.contains(info.getAaid()) && !chosen.contains(info)) {
                        chosen.add(info);
                    }
                }
            }
        }
        if (chosen.isEmpty()) {
            // No match ends the whole operation: the ASM list and this state are cleared, and a
            // cancel with error 5 goes to the caller.
            ASMManager.resetAll();
            reset();
            Bundle error = new Bundle();
            error.putString(UAFDefine.UAFIntentType, UAFDefine.UAFOperationRet);
            error.putShort(UAFDefine.UAFErrorCode, (short) 5);
            UAFClient.getInstance().sendResult(error, Activity.RESULT_CANCELED);
            return;
        }
        pendingResponses = chosen.size();
        for (AuthenticatorInfo info : chosen) {
            if ("Reg".equals(operation)) {
                // A null activity makes ASMRequester fall back to the context stored at discovery.
                ASMRequester.register(null, appID, info);
            } else {
                ASMRequester.authenticate(null, appID, info);
            }
        }
    }

    private static void deregister(Context context, DeregisterAuthenticator[] authenticators) {
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        ArrayList<Object[]> requests = new ArrayList<Object[]>();
        for (DeregisterAuthenticator authenticator : authenticators) {
            for (AuthenticatorInfo info : ASMManager.getAllAuthenticators()) {
                // Every known authenticator with the same AAID gets its own request with the
                // request's keyID.
                if (info.getAaid() != null && info.getAaid().equals(authenticator.getAaid())) {
                    requests.add(new Object[] { info, authenticator.getKeyID() });
                }
            }
        }
        // When none of the request's authenticators is known here, there is nothing to remove, so
        // success is answered at once.
        if (requests.isEmpty()) {
            // nothing of the request is registered here: nothing to remove
            answer(UAFDefine.UAFOperationRet, 0, null, null);
            return;
        }
        // Set before sending, like the other operations, so processResult waits for every
        // deregistration answer.
        pendingResponses = requests.size();
        for (Object[] request : requests) {
            ASMRequester.deregister(activity, appID, (AuthenticatorInfo) request[0], (String) request[1]);
        }
    }

    private static void answerDiscover(Context context) {
        ArrayList<Authenticator> list = new ArrayList<Authenticator>();
        // Only version 1.0 is advertised, both for the client and for each authenticator.
        Version[] versions = { new Version(1, 0) };
        for (AuthenticatorInfo info : ASMManager.getAllAuthenticators()) {
            list.add(Authenticator.from(info, versions));
        }
        DiscoveryData data = new DiscoveryData();
        data.setSupportedUAFVersions(versions);
        // The client vendor is this app's package name.
        data.setClientVendor(context.getPackageName());
        data.setClientVersion(new Version(1, 0));
        data.setAvailableAuthenticators(list.toArray(new Authenticator[list.size()]));

        Bundle bundle = new Bundle();
        bundle.putString(UAFDefine.UAFIntentType, UAFDefine.UAFDiscoverRet);
        bundle.putShort(UAFDefine.UAFErrorCode, (short) 0);
        bundle.putString(UAFDefine.UAFDiscoveryData, data.toJSON());
        UAFClient.getInstance().sendResult(bundle, Activity.RESULT_OK);
    }

    private static void answer(String type, int errorCode, String message, Bundle extras) {
        // When extras are given, the fields are written into that bundle, overwriting any with the
        // same keys.
        Bundle bundle = (extras == null) ? new Bundle() : extras;
        bundle.putString(UAFDefine.UAFIntentType, type);
        bundle.putShort(UAFDefine.UAFErrorCode, (short) errorCode);
        if (message != null) {
            bundle.putString(UAFDefine.UAFMessage, message);
        }
        // The result code is always RESULT_OK; the outcome travels in the error code inside the
        // bundle.
        UAFClient.getInstance().sendResult(bundle, Activity.RESULT_OK);
    }

    /**
     * An ASM answer (what = request code). GetInfo and GetRegistrations answers fill the ASM list;
     * when the last has come, the request runs again. For the running operation, an error status ends it
     * with that status; when every asked authenticator has answered, the UAF response goes to
     * the caller.
     */
    public static void processResult(Context context, int requestCode, int resultCode, Intent data) throws UAFException {
        // GetInfo codes lie at or above ASMGetInfoReqCode, and codes sharing a bit with
        // ASMGetRegistrationReqCode are read as GetRegistrations answers; neither reaches the
        // operation path below.
        if (requestCode >= ASMManager.ASMGetInfoReqCode
                || (requestCode & ASMManager.ASMGetRegistrationReqCode) != 0) {
            if (requestCode >= ASMManager.ASMGetInfoReqCode) {
                ASMResponder.onGetInfo(requestCode, data);
            } else {
                ASMResponder.onGetRegistrations(requestCode, data);
            }
            if (ASMResponder.isDiscoveryDone()) {
                // Discovery has just finished, so an empty message on the standard handler runs
                // the waiting request again.
                UAFClient.getInstance().getStandardHandler().sendEmptyMessage(0);
            }
            return;
        }
        if (operation == null) {
            // An operation answer with no operation prepared, for example after reset, is error
            // 255.
            throw new UAFException(255, "no operation");
        }
        JsonObject response = ASMResponder.parse(data == null ? null : data.getStringExtra(UAFDefine.ASMMessage));
        short status = ASMResponder.getStatusCode(response);
        if (status != 0) {
            // A non-zero ASM status ends the operation with that status.
            throw new UAFException(status);
        }
        ASMResponder.put(requestCode, response);
        // With 2 answers awaited, the first is stored and the count drops to 1, so the method
        // returns; the second brings it to 0 and the response is built.
        if (--pendingResponses > 0) {
            return;
        }

        // The last answer's extras are copied; resultCode is removed so it does not reach the
        // caller.
        Bundle result = (data == null || data.getExtras() == null) ? new Bundle() : new Bundle(data.getExtras());
        result.remove("resultCode");
        Map<Integer, JsonObject> responses = ASMResponder.getResponses();
        String protocolMessage;
        if ("Reg".equals(operation)) {
            RegistrationResponse registration = new RegistrationResponse();
            registration.setHeader(header);
            registration.setFcParams(finalChallenge);
            for (Map.Entry<Integer, JsonObject> each : responses.entrySet()) {
                JsonObject out = ASMResponder.getResponseData(each.getValue());
                AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
                // The request code minus the Register base is the authenticator's position in
                // UAFClient's list, as ASMRequester.send chose it.
                assertion.setAssertionScheme(schemeOf(out, each.getKey() - ASMManager.ASMRegisterReqCode));
                assertion.setAssertion(stringOf(out, "assertion"));
                registration.addAssertion(assertion);
            }
            protocolMessage = registration.toJson10();
        } else if ("Auth".equals(operation)) {
            AuthenticationResponse authentication = new AuthenticationResponse();
            authentication.setHeader(header);
            authentication.setFcParams(finalChallenge);
            for (Map.Entry<Integer, JsonObject> each : responses.entrySet()) {
                JsonObject out = ASMResponder.getResponseData(each.getValue());
                AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
                assertion.setAssertionScheme(schemeOf(out, each.getKey() - ASMManager.ASMAuthenticateReqCode));
                assertion.setAssertion(stringOf(out, "assertion"));
                authentication.addAssertion(assertion);
            }
            protocolMessage = authentication.toJson10();
        } else {
            // a deregistration has no response message
            protocolMessage = null;
        }

        String message = null;
        if (protocolMessage != null) {
            UAFMessage uafMessage = new UAFMessage();
            uafMessage.setUafProtocolMessage(protocolMessage);
            message = uafMessage.toJson();
        } else {
            // A deregistration sends no message, so a message copied from the ASM's extras is
            // removed.
            result.remove(UAFDefine.UAFMessage);
        }
        // Cleared before answering, so the next operation starts with no stored answers.
        ASMResponder.reset();
        answer(UAFDefine.UAFOperationRet, 0, message, result);
    }

    /** The ASM's assertionScheme, else that of the authenticator at this position in UAFClient's list. */
    private static String schemeOf(JsonObject out, int position) {
        String scheme = stringOf(out, "assertionScheme");
        AuthenticatorInfo[] infos = UAFClient.getInstance().getAuthenticatorInfos();
        // Falls back only for a position inside UAFClient's list; with a list of 3 entries,
        // position 2 reads infos[2], while position 5 leaves the scheme null.
        if (scheme == null && infos != null && position >= 0 && position < infos.length && infos[position] != null) {
            scheme = infos[position].getAssertionScheme();
        }
        return scheme;
    }

    private static String stringOf(JsonObject object, String name) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return null;
        }
        // getAsString also turns a number into text; any other non-string value throws.
        return object.get(name).getAsString();
    }
}
