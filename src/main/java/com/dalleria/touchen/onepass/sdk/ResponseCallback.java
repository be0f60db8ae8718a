package com.dalleria.touchen.onepass.sdk;

import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.context.CustomChallengeContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FIDO server's answer to the registration response (FIDO ServerResponse: statusCode,
 * description, additionalTokens; with the session key and the custom challenge the server
 * returns): ends the registration job.
 */
class ResponseCallback implements IRaonHTTPCallback {

    final RegistrationHandler registration;

    ResponseCallback(RegistrationHandler registration) {
        this.registration = registration;
    }

    @Override
    public void onSuccess(String body, String channelBindings, String extra) {
        ServerAnswer answer;
        try {
            answer = ServerAnswer.parse(body);
        } catch (JSONException e) {
            OnePassLogger.e("OPRegister", "onSuccess", e.getMessage());
            registration.sendResultMessage(6020, e.getMessage(), null);
            return;
        }
        registration.jsonWebToken = answer.jsonWebToken;
        registration.sessionKey = answer.sessionKey;
        registration.sendResultMessage(answer.statusCode, answer.description, answer.customChallenge);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        registration.sendResultMessage(errorCode, errorMsg, null);
    }

    /**
     * The fields the SDK reads from a FIDO server's answer to a UAF response.
     */
    static class ServerAnswer {
        int statusCode;
        String description;
        String jsonWebToken;
        String sessionKey;
        CustomChallengeContext customChallenge;

        static ServerAnswer parse(String body) throws JSONException {
            JSONObject json = new JSONObject(body);
            ServerAnswer answer = new ServerAnswer();
            answer.statusCode = json.getInt("statusCode");
            answer.description = json.optString("description", null);
            JSONArray tokens = json.optJSONArray("additionalTokens");
            if (tokens != null) {
                for (int i = 0; i < tokens.length(); i++) {
                    JSONObject token = tokens.getJSONObject(i);
                    if ("JWT".equals(token.optString("type"))) {
                        answer.jsonWebToken = token.optString("value", null);
                    }
                }
            }
            answer.sessionKey = json.optString("sessionKey", null);
            JSONObject customChallenge = json.optJSONObject("customChallenge");
            if (customChallenge != null) {
                answer.customChallenge = CustomChallengeContext.fromJSON(customChallenge.toString());
            }
            return answer;
        }
    }
}
