package com.dalleria.touchen.onepass.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A OnePass server's {"resultCode", "resultMsg"} answer: its code ("000", success, is 1200)
 * and its message.
 */
final class ResultAnswer {
    final int code;
    final String message;

    private ResultAnswer(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Throws JSONException for a body without both fields, NumberFormatException for a code that is no number. */
    static ResultAnswer parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        String resultCode = json.getString("resultCode");
        String message = json.getString("resultMsg");
        return new ResultAnswer("000".equals(resultCode) ? 1200 : Integer.parseInt(resultCode), message);
    }
}
