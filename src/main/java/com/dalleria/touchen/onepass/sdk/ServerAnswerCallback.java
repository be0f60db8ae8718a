/*
 * Parses a FIDO server's JSON answer the same way for registration and authentication jobs, and
 * lets the subclass decide where tokens and results go. On success keepTokens always runs before
 * sendResult, so the job already holds the new tokens when it ends. On a parse failure or a
 * transport error only sendResult runs, and the stored tokens stay unchanged.
 */
package com.dalleria.touchen.onepass.sdk;

import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.context.CustomChallengeContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FIDO server's answer to a UAF response (FIDO ServerResponse: statusCode, description,
 * additionalTokens; with the session key and the custom challenge the server returns): the job
 * keeps the tokens and ends with the server's status; an answer that does not parse ends it with 6020.
 */
abstract class ServerAnswerCallback implements IRaonHTTPCallback {

    /**
     * Tag supplied by the subclass, used only for the log line written on a parse failure.
     */
    private final String logTag;

    ServerAnswerCallback(String logTag) {
        this.logTag = logTag;
    }

    /** Keeps the JSON web token and the session key the server answered. */
    abstract void keepTokens(String jsonWebToken, String sessionKey);

    /** Ends the job with the given result. */
    abstract void sendResult(int code, String message, Object object);

    @Override
    public void onSuccess(String body, String channelBindings, String extra) {
        ServerAnswer answer;
        try {
            answer = ServerAnswer.parse(body);
        } catch (JSONException e) {
            OnePassLogger.e(logTag, "onSuccess", e.getMessage());
            sendResult(6020, e.getMessage(), null);
            return;
        }
        keepTokens(answer.jsonWebToken, answer.sessionKey);
        // The custom challenge, which may be null, is passed on as the result object.
        sendResult(answer.statusCode, answer.description, answer.customChallenge);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        sendResult(errorCode, errorMsg, null);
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
            // statusCode is the only required field. A missing or non-numeric value throws
            // JSONException, and the job then ends with 6020.
            answer.statusCode = json.getInt("statusCode");
            answer.description = json.optString("description", null);
            JSONArray tokens = json.optJSONArray("additionalTokens");
            if (tokens != null) {
                for (int i = 0; i < tokens.length(); i++) {
                    JSONObject token = tokens.getJSONObject(i);
                    // Only entries of type JWT count. When several appear, the value of the last
                    // one is kept.
                    if ("JWT".equals(token.optString("type"))) {
                        answer.jsonWebToken = token.optString("value", null);
                    }
                }
            }
            // Optional fields fall back to null rather than to empty strings.
            answer.sessionKey = json.optString("sessionKey", null);
            JSONObject customChallenge = json.optJSONObject("customChallenge");
            if (customChallenge != null) {
                // Serialized back to text because CustomChallengeContext.fromJSON is given a
                // string.
                answer.customChallenge = CustomChallengeContext.fromJSON(customChallenge.toString());
            }
            return answer;
        }
    }
}
