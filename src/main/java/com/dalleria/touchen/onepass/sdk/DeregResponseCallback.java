/*
 * HTTP callback that ends a DeregisterOperation. It parses the server's JSON result, removes the
 * deregistered authenticators only on code 1200, and always reports exactly one result through
 * operation.sendResult.
 */
package com.dalleria.touchen.onepass.sdk;

import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.logger.OnePassLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to the deregistration result (delResultResp): on success the
 * deregistered keys' rows are removed, then the deregistration job ends.
 */
class DeregResponseCallback implements IRaonHTTPCallback {

    final DeregisterOperation operation;

    DeregResponseCallback(DeregisterOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onSuccess(String body, String channelBindings, String extra) {
        int code;
        String message;
        try {
            JSONObject json = new JSONObject(body);
            String resultCode = json.getString("resultCode");
            message = json.getString("resultMsg");
            // "000" becomes 1200. Other numeric codes are reported unchanged and skip the removal,
            // and an unparseable body ends with 6020 before any removal.
            code = "000".equals(resultCode) ? 1200 : Integer.parseInt(resultCode);
        } catch (JSONException | NumberFormatException e) {
            OnePassLogger.e("OPDeregister", "onSuccess", e.getMessage());
            operation.sendResult(6020, e.getMessage(), null);
            return;
        }
        if (code == 1200) {
            // Runs before sendResult, so the local removal is done by the time the result is
            // reported.
            operation.deregisterAuthenticators();
        }
        operation.sendResult(code, message, null);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Transport errors pass through with their own code and leave the local records untouched.
        operation.sendResult(errorCode, errorMsg, null);
    }
}
