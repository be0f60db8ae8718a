/*
 * Receives the server's HTTP reply for a deregistration operation and turns it into either a UAF
 * message for the client or an error on the operation. onSuccess parses the body as a
 * ReturnUAFRequest and rejects four cases: an empty body (6005), an unparsable one (6003), a
 * status other than 1200, and a missing request. It then chooses how to build the outgoing message
 * from the custom challenge version. On success it stores the request and challenge on the
 * operation, sends additional info, saves the AAID list and posts a what=1 message to handler2.
 * Each failure calls notifyError and returns before anything is posted.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.application.ReturnUAFRequest;
import com.priretec.fido.uaf.application.StatusCode;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.priretec.fido.uaf.protocol.TrustedFacets;
import com.dalleria.common.error.OPException;
import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.logger.OnePassLogger;

import org.json.JSONException;
import org.json.JSONObject;

class DeregisterCallback implements IRaonHTTPCallback {

    final DeregisterOperation session;

    DeregisterCallback(DeregisterOperation operation) {
        session = operation;
    }

    /**
     * A transport-level failure: the code and message from the HTTP layer are logged, recorded
     * through logStatus and passed unchanged to notifyError.
     */
    public void onError(int errorCode, String errorMessage) {
        OnePassLogger.d("OPDeregister", TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
        OnePassLogger.i("OPDeregister", TrustedFacets.decodeString(""), (new StringBuilder(AttestationCertificateChain.unmaskString(""))).append(errorCode).toString());
        OnePassLogger.i("OPDeregister", TrustedFacets.decodeString(""), (new StringBuilder(AttestationCertificateChain.unmaskString(""))).append(errorMessage).toString());
        session.logStatus(TrustedFacets.decodeString(""), errorMessage);
        session.notifyError(errorCode, errorMessage);
        OnePassLogger.d("OPDeregister", AttestationCertificateChain.unmaskString(""), TrustedFacets.decodeString(""));
    }

    public void onSuccess(String responseBody, String channelBindings, String extra) {
        OnePassLogger.d("OPDeregister", AttestationCertificateChain.unmaskString(""), TrustedFacets.decodeString(""));
        // A null or empty body is reported as error 6005 without any attempt to parse it.
        if(responseBody == null || responseBody.isEmpty()) {
            OnePassLogger.e("OPDeregister", AttestationCertificateChain.unmaskString(""), TrustedFacets.decodeString(""));
            session.logStatus(AttestationCertificateChain.unmaskString(""), TrustedFacets.decodeString(""));
            session.notifyError(6005, AttestationCertificateChain.unmaskString(""));
            OnePassLogger.d("OPDeregister", TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
            return;
        }
        ReturnUAFRequest uafMsg = null;
        try {
            uafMsg = ReturnUAFRequest.fromJSON(responseBody);
            // uafMessage is stored as soon as parsing succeeds, so it stays set on the operation
            // even if a later check rejects the reply.
            session.uafMessage = uafMsg.getUafRequest();
        }
        catch(Exception e) {
            OnePassLogger.e("OPDeregister", TrustedFacets.decodeString(""), (new StringBuilder(AttestationCertificateChain.unmaskString(""))).append(e.getMessage()).toString());
            OnePassLogger.e("OPDeregister", TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
            session.notifyError(6003, TrustedFacets.decodeString(""));
            OnePassLogger.d("OPDeregister", AttestationCertificateChain.unmaskString(""), TrustedFacets.decodeString(""));
            return;
        }
        // Any status other than 1200 is reported back as an error
        if(uafMsg.getStatusCode() != 1200L) {
            session.logStatus(TrustedFacets.decodeString(""), com.priretec.fido.uaf.application.StatusCode.getStatusMessage((int)uafMsg.getStatusCode()));
            // The error text is first read from a field of the uafRequest JSON. If that text is
            // missing, unparsable or empty, it falls back to the library's message for the status
            // code, so a JSONException only causes the fallback.
            String error = "";
            try {
                error = (new JSONObject(uafMsg.getUafRequest())).getString(AttestationCertificateChain.unmaskString(""));
            }
            catch(JSONException e) {
                OnePassLogger.e("OPDeregister", TrustedFacets.decodeString(""), (new StringBuilder(AttestationCertificateChain.unmaskString(""))).append(e.getMessage()).toString());
            }
            if(error == null || error.isEmpty()) {
                error = com.priretec.fido.uaf.application.StatusCode.getStatusMessage((int)uafMsg.getStatusCode());
            }
            // The long status is cast to int both for the reported code and for the message
            // lookup.
            session.notifyError((int)uafMsg.getStatusCode(), error);
            OnePassLogger.d("OPDeregister", TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
            return;
        }
        // A 1200 status with no uafRequest is still sent to notifyError, with code 1200, because
        // there is nothing to forward to the client.
        if(uafMsg.getUafRequest() == null) {
            OnePassLogger.i("OPDeregister", TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
            OnePassLogger.i("OPDeregister", TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
            session.notifyError(1200, TrustedFacets.decodeString(""));
            return;
        }
        String customChallengeVersion = uafMsg.getCustomChallengeVersion();
        OnePassLogger.i("OPDeregister", AttestationCertificateChain.unmaskString(""), (new StringBuilder(TrustedFacets.decodeString(""))).append(customChallengeVersion).toString());
        // There are three cases by version. A null version sends the request as it is and clears
        // customChallenge. The version matched by the second branch builds a custom challenge but
        // sends the plain request. Any other version builds the challenge and wraps the request
        // with its bytes.
        if(customChallengeVersion == null) {
            responseBody = uafMsg.getUafRequest();
            session.customChallenge = null;
        } else
        if(customChallengeVersion.equals("")) {
            try {
                session.customChallenge = session.buildCustomChallenge(uafMsg.getUafRequest());
            }
            catch(OPException challengeError) {
                OnePassLogger.e("OPDeregister", AttestationCertificateChain.unmaskString(""), (new StringBuilder(TrustedFacets.decodeString(""))).append(challengeError.getMessage()).toString());
                session.notifyError(challengeError.getCode(), challengeError.getMessage());
                return;
            }
            // The version is set only after buildCustomChallenge succeeds. On an OPException, the
            // exception's own code and message are reported instead.
            session.customChallenge.setCustomChallengeVersion(customChallengeVersion);
            responseBody = uafMsg.getUafRequest();
        } else {
            try {
                session.customChallenge = session.buildCustomChallenge(uafMsg.getUafRequest());
            }
            catch(OPException challengeError) {
                OnePassLogger.e("OPDeregister", AttestationCertificateChain.unmaskString(""), (new StringBuilder(TrustedFacets.decodeString(""))).append(challengeError.getMessage()).toString());
                session.notifyError(challengeError.getCode(), challengeError.getMessage());
                return;
            }
            // Other versions combine the request with the custom challenge bytes
            responseBody = session.buildRegistrationMessage(uafMsg.getUafRequest(), session.customChallenge.getCustomChallengeBytes());
            // On both challenge branches customChallenge is non-null by this point, because a
            // failed build has already returned.
            session.customChallenge.setCustomChallengeVersion(customChallengeVersion);
        }
        session.sendAdditionalInfo();
        // saveAaidList reads the unmodified uafRequest, not the responseBody that may have been
        // wrapped.
        session.saveAaidList(uafMsg.getUafRequest());
        // The bundle carries the chosen message, the server's channel bindings, the client type
        // from infoJob and the operation key, and it is posted to handler2 with what=1.
        Bundle args = new Bundle();
        args.putString("Type", "UAF_OPERATION");
        args.putString("message", responseBody);
        args.putString("channelBindings", channelBindings);
        args.putString("fidoClientType", session.infoJob.getFidoClientType());
        args.putString(AttestationCertificateChain.unmaskString(""), session.key);
        Message msg = new Message();
        msg.what = 1;
        msg.setData(args);
        session.handler2.sendMessage(msg);
        OnePassLogger.d("OPDeregister", TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
    }
}
