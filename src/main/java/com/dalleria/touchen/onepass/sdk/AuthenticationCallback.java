/*
 * Turns the HTTP result of an authentication request into either an error report or a UAF
 * operation message for the session. onError and each failed check in onSuccess report through the
 * session's emptyStatusHook and notifyError, then stop. A successful response is parsed as a
 * ReturnUAFRequest and its status checked. Its challenge version then decides whether a custom
 * challenge is built and whether the outgoing message is rebuilt. The result is bundled with the
 * session id and session data, and posted to the session's resultHandler.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.application.ReturnUAFRequest;
import com.priretec.fido.uaf.application.StatusCode;
import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.dalleria.common.error.OPException;
import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.structs.ParamTriple;

import org.json.JSONException;
import org.json.JSONObject;

class AuthenticationCallback implements IRaonHTTPCallback {

    /**
     * The session supplies both the reporting calls and the shared state this callback touches:
     * customChallenge is replaced or cleared on each successful response, and key, jobInfo and
     * resultHandler feed the outgoing message.
     */
    final AuthenticationSession session;

    AuthenticationCallback(AuthenticationSession session) {

        this.session = session;
    }

    /**
     * Handles a failure at the transport level: the caller's result code and message are passed
     * through unchanged, first to emptyStatusHook and then to notifyError.
     */
    @Override
    public void onError(int resultCode, String errorMessage) {
        OnePassLogger.d("OPAuthentication", ParamTriple.unmaskString(""),
                MetadataTOCJwt.unmaskString(""));
        OnePassLogger.i("OPAuthentication", ParamTriple.unmaskString(""),
                MetadataTOCJwt.unmaskString("") + resultCode);
        OnePassLogger.i("OPAuthentication", ParamTriple.unmaskString(""),
                MetadataTOCJwt.unmaskString("") + errorMessage);

        session.emptyStatusHook(ParamTriple.unmaskString(""), errorMessage);

        session.notifyError(resultCode, errorMessage);


        OnePassLogger.d("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                ParamTriple.unmaskString(""));
    }

    /**
     * <p> Handles the response of the request: parses it, builds the authentication message
     * and passes it on to the session's result handler. </p>
     */

    @Override
    public void onSuccess(String responseMessage, String sessionId, String errorCode) {

        OnePassLogger.d("OPAuthentication", ParamTriple.unmaskString(""),
                MetadataTOCJwt.unmaskString(""));

        // check response message i.e. UAF message.
        if (responseMessage == null || responseMessage.isEmpty()) {
            // print error message.
            OnePassLogger.e("OPAuthentication", ParamTriple.unmaskString(""),
                    MetadataTOCJwt.unmaskString(""));

            session.emptyStatusHook(ParamTriple.unmaskString(""),
                    MetadataTOCJwt.unmaskString(""));

            // A null or empty body is reported as 6005 before any parsing is attempted.
            session.notifyError(6005, ParamTriple.unmaskString(""));

            OnePassLogger.d("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                    ParamTriple.unmaskString(""));
            return;
        }

        ReturnUAFRequest uafMsg = null;

        // create return UAF request to process.
        try {

            // Parsing can fail in two ways: a thrown exception is reported as 6003, while a null
            // result is reported as 6004 further down.
            uafMsg = ReturnUAFRequest.parse(responseMessage);
        } catch (Exception e) {

            OnePassLogger.e("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                    ParamTriple.unmaskString(""));
            OnePassLogger.e("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                    ParamTriple.unmaskString("") + e.getMessage());

            session.emptyStatusHook(MetadataTOCJwt.unmaskString(""),
                    ParamTriple.unmaskString(""));

            session.notifyError(6003, MetadataTOCJwt.unmaskString(""));


            OnePassLogger.d("OPAuthentication", ParamTriple.unmaskString(""),
                    MetadataTOCJwt.unmaskString(""));
            return;

        }

        // if message is invalid,
        if (uafMsg == null) {

            OnePassLogger.e("OPAuthentication", ParamTriple.unmaskString(""),
                    MetadataTOCJwt.unmaskString(""));

            session.emptyStatusHook(ParamTriple.unmaskString(""),
                    MetadataTOCJwt.unmaskString(""));

            session.notifyError(6004, ParamTriple.unmaskString(""));


            OnePassLogger.d("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                    ParamTriple.unmaskString(""));
            return;

        }

        // check error
        if (uafMsg.getStatusCode() != 1200L) {

            // Any status other than 1200 is treated as an error. The long status is narrowed to
            // int for both calls, and the hook gets the generic status text rather than the
            // server's message.
            session.emptyStatusHook(MetadataTOCJwt.unmaskString(""),
                    StatusCode.getStatusMessage((int) uafMsg.getStatusCode()));

            // get error message from response data(json).
            String errorMsg = null;

            // The server's own text is preferred: the UAF message is read as JSON and one field is
            // taken from it. A malformed body or a missing field throws JSONException, which
            // leaves errorMsg null so that the StatusCode text is used instead.
            try {
                JSONObject json = new JSONObject(uafMsg.getUafMessage());
                errorMsg = json.getString(ParamTriple.unmaskString(""));
            } catch (JSONException e) {
                OnePassLogger.e("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                        ParamTriple.unmaskString("") + e.getMessage());
            }

            // get default error message from UAF status message.
            if (errorMsg == null || errorMsg.isEmpty()) {
                errorMsg = StatusCode.getStatusMessage((int) uafMsg.getStatusCode());
            }

            // notify error status to caller.
            session.notifyError((int) uafMsg.getStatusCode(), errorMsg);

            OnePassLogger.d("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                    ParamTriple.unmaskString(""));
            return;

        } else {

            // On success the challenge version decides how the outgoing message is built. With no
            // version, the UAF message is sent as it is and any earlier custom challenge is
            // cleared. Otherwise a custom challenge is built from the UAF message and tagged with
            // the version.
            String cmd = uafMsg.getChallengeVersion();

            OnePassLogger.i("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                    ParamTriple.unmaskString("") + cmd);

            String message = null;

            if (cmd == null) {

                message = uafMsg.getUafMessage();
                session.customChallenge = null;
            } else if (cmd.equals("")) {


                // Build custom challenge.
                try {

                    session.customChallenge = session.buildCustomChallenge(uafMsg.getUafMessage());

                } catch (OPException e) {

                    OnePassLogger.e("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                            ParamTriple.unmaskString("") + e.getMessage());

                    // Failures while building the challenge report the exception's own code and
                    // skip emptyStatusHook, unlike the other error paths here.
                    session.notifyError(e.getCode(), e.getMessage());

                    return;

                }

                session.customChallenge.setCustomChallengeVersion(cmd);

                // In this branch the challenge is kept on the session, but the UAF message is
                // forwarded unchanged.
                message = uafMsg.getUafMessage();

            } else {

                // Build custom challenge.
                try {

                    session.customChallenge = session.buildCustomChallenge(uafMsg.getUafMessage());

                } catch (OPException e) {

                    OnePassLogger.e("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                            ParamTriple.unmaskString("") + e.getMessage());
                    session.notifyError(e.getCode(), e.getMessage());

                    return;

                }

                // Only this branch rewrites the message, building an authentication request that
                // embeds the custom challenge bytes.
                session.customChallenge.setCustomChallengeVersion(cmd);

                // Build authentication message.
                message = session.buildAuthenticationRequest(uafMsg.getUafMessage(), session.customChallenge.getCustomChallengeBytes());
            }

            // Both session calls run on every successful path, after the message is chosen and
            // before the bundle is posted. handleAuthenticationRequest gets the raw UAF message,
            // not the rebuilt one.
            session.prepareAdditionalInfo();

            session.handleAuthenticationRequest(uafMsg.getUafMessage());

            OnePassLogger.i("OPAuthentication", MetadataTOCJwt.unmaskString(""),
                    ParamTriple.unmaskString("") + message);

            // bind UAF message to a bundle for the result handler.
            Bundle bundle = new Bundle();
            bundle.putString("Type", "UAF_OPERATION");
            bundle.putString("message", message);
            // The sessionId passed to onSuccess travels on as the channel bindings.
            bundle.putString("channelBindings", sessionId);
            bundle.putString("fidoClientType", session.jobInfo.getFidoClientType());
            bundle.putString(MetadataTOCJwt.unmaskString(""), session.key);

            Message msg = new Message();
            // The result handler receives this bundle under what code 1.
            msg.what = 1;
            msg.setData(bundle);

            session.resultHandler.sendMessage(msg);

            OnePassLogger.d("OPAuthentication", ParamTriple.unmaskString(""),
                    MetadataTOCJwt.unmaskString(""));
        }
    }

}
