package com.dalleria.touchen.onepass.sdk;

import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.logger.OnePassLogger;

import org.json.JSONException;

/**
 * The FIDO server's answer to the authentication response: ends the authentication job.
 */
class SendResponseCallback implements IRaonHTTPCallback {

    final AuthenticationSession session;

    SendResponseCallback(AuthenticationSession session) {
        this.session = session;
    }

    @Override
    public void onSuccess(String body, String channelBindings, String extra) {
        ResponseCallback.ServerAnswer answer;
        try {
            answer = ResponseCallback.ServerAnswer.parse(body);
        } catch (JSONException e) {
            OnePassLogger.e("OPAuthentication", "onSuccess", e.getMessage());
            session.sendResultMessage(6020, e.getMessage(), null);
            return;
        }
        session.jsonWebToken = answer.jsonWebToken;
        session.sessionKey = answer.sessionKey;
        session.sendResultMessage(answer.statusCode, answer.description, answer.customChallenge);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        session.sendResultMessage(errorCode, errorMsg, null);
    }
}
