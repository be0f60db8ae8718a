/*
 * Connects the shared answer parsing of ServerAnswerCallback to a RegistrationHandler. Tokens go
 * onto its fields and the result goes to sendResultMessage, with logs under OPRegister.
 */
package com.dalleria.touchen.onepass.sdk;

/**
 * The FIDO server's answer to the registration response: ends the registration job.
 */
class ResponseCallback extends ServerAnswerCallback {

    final RegistrationHandler registration;

    ResponseCallback(RegistrationHandler registration) {
        super("OPRegister");
        this.registration = registration;
    }

    @Override
    void keepTokens(String jsonWebToken, String sessionKey) {
        // Both fields are overwritten, with null when the answer lacks them.
        registration.jsonWebToken = jsonWebToken;
        registration.sessionKey = sessionKey;
    }

    @Override
    void sendResult(int code, String message, Object object) {
        registration.sendResultMessage(code, message, object);
    }
}
