/*
 * Delivers the outcome of one POST: on success the body and channel bindings, otherwise a code and
 * a message.
 */
package com.dalleria.common.http;

/**
 * Receives the answer of a request sent with
 * {@link RaonHttpRequest#response(android.content.Context, String, int, String, IRaonHTTPCallback)}.
 * Both methods are called on the main thread.
 */
public interface IRaonHTTPCallback {

    /**
     * @param body            the response body
     * @param channelBindings the channel bindings of the connection (JSON)
     * @param extra           the JSON web token the server sent, or null
     */
    void onSuccess(String body, String channelBindings, String extra);

    /**
     * RaonHttpRequest reports every failure here with code 6021, whether it is a non-200 status or
     * an exception.
     */
    void onError(int errorCode, String errorMsg);
}
