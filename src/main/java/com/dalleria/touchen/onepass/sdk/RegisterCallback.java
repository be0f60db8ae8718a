/*
 * Handles the HTTP reply to a registration request on behalf of a RegistrationHandler. A transport
 * error, an empty body, an unparsable body or a null parse result is each reported to the handler
 * with a code and ends processing. A reply with status 1200 may build a custom challenge,
 * depending on its custom challenge version, and yields an operation message. That message is sent
 * with the dispatch URI as channel bindings to the handler's issueHandler as message 1. Any other
 * status is reported with an error text read from the reply, or otherwise the text StatusCode
 * gives for it.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.application.ReturnUAFRequest;
import com.priretec.fido.uaf.application.StatusCode;
import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.priretec.fido.uaf.processor.AuthPubKey;
import com.dalleria.common.error.OPException;
import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.logger.OnePassLogger;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterCallback implements IRaonHTTPCallback {
    final RegistrationHandler processor;

    RegisterCallback(RegistrationHandler processor) {
        this.processor = processor;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        OnePassLogger.d("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble(""));
        OnePassLogger.i("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble("") + errorCode);
        OnePassLogger.i("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble("") + errorMsg);
        // Transport errors are recorded as detail and then reported with the code and message
        // unchanged.
        processor.recordDetail(SignatureVerifier.unscramble(""), errorMsg);
        processor.reportError(errorCode, errorMsg);

        OnePassLogger.d("OPRegister", AuthPubKey.unscramble(""), SignatureVerifier.unscramble(""));
    }

    @Override
    public void onSuccess(String data, String dispatchUri, String reasonEnding) {
        OnePassLogger.d("OPRegister", AuthPubKey.unscramble(""), SignatureVerifier.unscramble(""));

        // Null and empty bodies are treated alike and reported as 6005. The three early checks use
        // distinct codes (6005, 6003 and 6004), so the failing stage can be told apart.
        if (data == null || data.isEmpty()) {
            OnePassLogger.e("OPRegister", AuthPubKey.unscramble(""), SignatureVerifier.unscramble(""));
            processor.recordDetail(AuthPubKey.unscramble(""), SignatureVerifier.unscramble(""));
            processor.reportError(6005, AuthPubKey.unscramble(""));
            OnePassLogger.d("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble(""));
            return;
        }

        ReturnUAFRequest uafMsg;
        try {
            // Any exception from parsing is caught, not only JSON errors, and is reported as 6003.
            uafMsg = ReturnUAFRequest.parse(data);
        } catch (Exception e) {
            OnePassLogger.e("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble("") + e.getMessage());
            OnePassLogger
                    .e("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble(""));
            processor.reportError(6003,
                    SignatureVerifier.unscramble(""));
            OnePassLogger.d("OPRegister", AuthPubKey.unscramble(""), SignatureVerifier.unscramble(""));
            return;
        }

        if (uafMsg == null) {
            OnePassLogger.e("OPRegister", AuthPubKey.unscramble(""), SignatureVerifier.unscramble(""));
            processor.recordDetail(AuthPubKey.unscramble(""), SignatureVerifier.unscramble(""));
            processor.reportError(6004, AuthPubKey.unscramble(""));
            OnePassLogger.d("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble(""));
            return;
        }

        // Only status 1200 leads to an operation being sent; every other status goes to the error
        // branch.
        if (uafMsg.getStatusCode() == 1200L) {
            String customChallengeVersion = uafMsg.getCustomChallengeVersion();
            OnePassLogger.i("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble("") + customChallengeVersion);

            String fidoOperation;

            // The custom challenge version selects one of three cases. Null clears the challenge
            // and forwards the request. An empty version builds and stamps a challenge. Any other
            // value also builds one and embeds its bytes through buildRegistrationMessage. If
            // building the challenge fails, the OPException's own code is reported and nothing is
            // sent.
            if (customChallengeVersion == null) {
                fidoOperation = uafMsg.getUafRequest();
                // Cleared so that a challenge left on the handler from an earlier reply is not
                // carried into this one.
                processor.customChallenge = null;
            }
             /* Empty version: the request is forwarded unchanged. */
            else if (customChallengeVersion.equals("")) {
                try {
                    processor.customChallenge = processor.buildCustomChallenge(uafMsg.getUafRequest());
                } catch (OPException e) {
                    OnePassLogger.e("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble("") + e.getMessage());
                    processor.reportError(e.getCode(), e.getMessage());
                    return;
                }
                processor.customChallenge.setCustomChallengeVersion(customChallengeVersion);
                fidoOperation = uafMsg.getUafRequest();
            }
             /* Other versions: the custom challenge is attached to the request. */
            else {
                try {
                    processor.customChallenge = processor.buildCustomChallenge(uafMsg.getUafRequest());
                } catch (OPException e) {
                    OnePassLogger.e("OPRegister",
                            SignatureVerifier.unscramble(""),
                            AuthPubKey.unscramble("") + e.getMessage());
                    processor.reportError(e.getCode(), e.getMessage());
                    return;
                }
                processor.customChallenge.setCustomChallengeVersion(customChallengeVersion);
                fidoOperation = processor
                        .buildRegistrationMessage(uafMsg.getUafRequest(), processor.customChallenge.getCustomChallengeBytes());
            }

            // Both of these steps get the request exactly as the server sent it, whichever branch
            // built fidoOperation.
            processor.populateAdditionalInfo();
            processor.processRegistrationRequest(uafMsg.getUafRequest());

            OnePassLogger.i("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble("") + fidoOperation);

            /* Now start the fido operation. */
            Bundle extras = new Bundle();
            extras.putString("Type", "UAF_OPERATION");
            extras.putString("message", fidoOperation);
            extras.putString("channelBindings", dispatchUri);
            extras.putString("fidoClientType", processor.infoJob.getFidoClientType());
            extras.putString(SignatureVerifier.unscramble(""), processor.key);

            // what = 1 identifies this bundle to processor.issueHandler. The send is the last
            // step, after the challenge and request have been prepared.
            Message msg = new Message();
            msg.what = 1;
            msg.setData(extras);
            processor.issueHandler.sendMessage(msg);
            OnePassLogger.d("OPRegister", AuthPubKey.unscramble(""), SignatureVerifier.unscramble(""));
        } else {
            OnePassLogger.e("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble(""));
            // The detail recorded here is always the StatusCode text, even when the body supplies
            // its own error text.
            processor.recordDetail(SignatureVerifier.unscramble(""),
                    StatusCode.getStatusMessage((int) uafMsg.getStatusCode()));
            String errorMessage = null;
            try {
                // Read the error message from the response body.
                JSONObject redirectObj;
                // A body that is not a JSON object, or that lacks the field, throws JSONException
                // and leaves errorMessage null.
                redirectObj = new JSONObject(uafMsg.getUafRequest());
                errorMessage = redirectObj.getString(AuthPubKey.unscramble(""));
            } catch (JSONException e) { /* Falls back to the status message below. */ }
            // Empty text falls back the same way as null. For example, a status of 400 with no
            // error field reports code 400 with the StatusCode text for 400.
            if (errorMessage == null || errorMessage.isEmpty())
                errorMessage = StatusCode.getStatusMessage((int) uafMsg.getStatusCode());
            processor.reportError((int) uafMsg.getStatusCode(), errorMessage);
            OnePassLogger.d("OPRegister", SignatureVerifier.unscramble(""), AuthPubKey.unscramble(""));
        }
    }
}
