/*
 * Connects the shared answer parsing of ServerAnswerCallback to an AuthenticationSession. Tokens
 * go onto its fields and the result goes to sendResultMessage, with logs under OPAuthentication.
 */
package com.dalleria.touchen.onepass.sdk;

/**
 * The FIDO server's answer to the authentication response: ends the authentication job.
 */
class SendResponseCallback extends ServerAnswerCallback {

    final AuthenticationSession session;

    SendResponseCallback(AuthenticationSession session) {
        super("OPAuthentication");
        this.session = session;
    }

    @Override
    void keepTokens(String jsonWebToken, String sessionKey) {
        // Both fields are overwritten, with null when the answer lacks them.
        session.jsonWebToken = jsonWebToken;
        session.sessionKey = sessionKey;
    }

    @Override
    void sendResult(int code, String message, Object object) {
        session.sendResultMessage(code, message, object);
    }
}
