package com.dalleria.touchen.onepass.sdk;

import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.logger.OnePassLogger;

import org.json.JSONException;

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
            ResultAnswer answer = ResultAnswer.parse(body);
            code = answer.code;
            message = answer.message;
        } catch (JSONException | NumberFormatException e) {
            OnePassLogger.e("OPDeregister", "onSuccess", e.getMessage());
            operation.sendResult(6020, e.getMessage(), null);
            return;
        }
        if (code == 1200) {
            operation.deregisterAuthenticators();
        }
        operation.sendResult(code, message, null);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        operation.sendResult(errorCode, errorMsg, null);
    }
}
