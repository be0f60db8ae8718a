/*
 * Turns the HTTP outcome Bundle into a result code and message. It forwards them as a new Message
 * to the host handler stored in OnePassManager, using the shared pushRequestCode, so requests that
 * run at the same time cannot be told apart.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.touchen.onepass.sdk.common.RaonResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to the static OnePassManager.RegistrationPush / UpdateDeviceInfo:
 * its code ("000" is 1200) and message go to the handler the host app passed, with
 * {@code what} = its request code.
 */
class DefaultHttpHandler extends OPHandler {

    DefaultHttpHandler() {
        super();
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        int errorCode;
        String errorMsg;
        String jsonResult = data.getString(RaonHttpRequest.DATA);
        // A failed request and an empty or missing body both give 6021, with the localized message
        // from RaonResultCode.
        if (data.getBoolean(RaonHttpRequest.RESULT) && jsonResult != null && !jsonResult.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonResult);
                String serverCode = json.getString("resultCode");
                errorMsg = json.getString("resultMsg");
                // Server code "000" maps to 1200, and any other numeric string passes through, so
                // "105" gives 105. A missing field or a non-numeric code ends in 6020 with the
                // exception's message.
                errorCode = "000".equals(serverCode) ? 1200 : Integer.valueOf(serverCode);
            } catch (JSONException | NumberFormatException e) {
                errorMsg = e.getMessage();
                errorCode = 6020;
            }
        } else {
            errorCode = 6021;
            errorMsg = RaonResultCode.getErrorMessage(6021, OnePassManager.context);
        }
        // Without a host handler the result is worked out and then dropped.
        if (OnePassManager.callbackHandler == null) {
            return;
        }
        Message result = OnePassManager.callbackHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", errorCode);
        bundle.putString("resultMsg", errorMsg);
        result.setData(bundle);
        result.what = OnePassManager.pushRequestCode;
        OnePassManager.callbackHandler.sendMessage(result);
    }
}
