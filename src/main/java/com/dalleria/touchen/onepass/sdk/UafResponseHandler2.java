/*
 * Converts the outcome of sending a UAF response into a result code and message for
 * OnePassManager. The incoming bundle carries a success flag and a JSON body. A successful send
 * with a non-empty body yields the server's code and message, and anything else yields 6021. The
 * reply is posted to the manager's responseHandler under OnePassManager.pushRequestCode.
 */
package com.dalleria.touchen.onepass.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.client.asm.protocol.StatusCode;
import com.priretec.fido.uaf.application.SendUAFResponse;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a request result and forwards its code and message to the manager's response handler.
 */
class UafResponseHandler2 extends OPHandler {

    final OnePassManager manager;

    UafResponseHandler2(OnePassManager manager) {
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        OnePassLogger.d("OnePassManager", StatusCode.unmaskString(""),
                SendUAFResponse.unmaskString(""));

        // response data
        String msgResponse = msg.getData().getString(StatusCode.unmaskString(""));
        String jsonResult = msg.getData().getString("DATA");
        // A missing RESULT flag reads as false, which sends the handler down the 6021 path.
        boolean isSuccess = msg.getData().getBoolean("RESULT");

        // error message
        String errorMsg = null;
        int errorCode = 0;

        OnePassLogger.i("OnePassManager", SendUAFResponse.unmaskString(""),
                StatusCode.unmaskString("") + msgResponse);
        OnePassLogger.i("OnePassManager", SendUAFResponse.unmaskString(""),
                StatusCode.unmaskString("") + isSuccess);

        // success to send request
        if (isSuccess && jsonResult != null && !jsonResult.isEmpty()) {
            OnePassLogger.i("OnePassManager", SendUAFResponse.unmaskString(""),
                    StatusCode.unmaskString("") + jsonResult);

            try {
                JSONObject jsonResultObj = new JSONObject(jsonResult);

                String serverErrorCode = jsonResultObj.getString("resultCode");
                String serverErrorMsg = jsonResultObj.getString("resultMsg");

                // set server error message.
                errorMsg = serverErrorMsg;

                // The server code "000" maps to 1200, and any other code is used as its integer
                // value. For example, {"resultCode":"401","resultMsg":"denied"} gives 401 with
                // "denied".
                if ("000".equals(serverErrorCode)) {
                    errorCode = 1200;
                } else {
                    errorCode = Integer.valueOf(serverErrorCode);
                }


            } catch (JSONException e) {
                // set internal error msg.
                errorMsg = e.getMessage();
                // A body that is not valid JSON, or that lacks resultCode or resultMsg, becomes
                // 6020 with the parser's message.
                errorCode = 6020;
            }
        } else {
            Context context = manager.appContext;
            errorCode = 6021;
            // The text for 6021 is looked up through the application context that the manager
            // holds.
            errorMsg = RaonResultCode.getErrorMessage(6021, context);
        }

        // send result to caller
        Message resultMsg = manager.responseHandler.obtainMessage();

        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", errorCode);
        bundle.putString("resultMsg", errorMsg);

        resultMsg.setData(bundle);
        resultMsg.what = OnePassManager.pushRequestCode;

        manager.responseHandler.sendMessage(resultMsg);

        OnePassLogger.d("OnePassManager", SendUAFResponse.unmaskString(""),
                StatusCode.unmaskString(""));
    }
}
