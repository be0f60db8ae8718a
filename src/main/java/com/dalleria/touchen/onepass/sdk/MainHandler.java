/*
 * Dispatches each server answer to OnePassMainController by the command name carried in msg.obj.
 * Any failed request finishes the controller at once with the transport error. The named service
 * and token commands go to handleJsonResponse, and reportLocalAuthFail joins the stored failure
 * result with the parsed lock status. Every other command is read according to
 * controller.jobSession: null means the answer is the job list, otherwise it is the result of a
 * job the controller sent.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.common.error.OPException;
import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every server answer the {@link OnePassMainController}'s requests get and hands it on:
 * the service requests to {@code handleJsonResponse}, the job list to the job session, the local
 * failure report to the lock status, and the simple-auth answer back to the job session.
 */
class MainHandler extends OPHandler {

    private static final String TAG = "OPMainActivity";

    final OnePassMainController controller;

    MainHandler(OnePassMainController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle data = msg.getData();
        // A missing or non-String obj becomes the empty string. That matches no case and falls
        // through to the job-session handling.
        String command = (msg.obj instanceof String) ? (String) msg.obj : "";
        OnePassLogger.i(TAG, "MainHandler", command);

        if (!data.getBoolean(RaonHttpRequest.RESULT)) {
            controller.finish(data.getInt(RaonHttpRequest.ERRORCODE), data.getString(RaonHttpRequest.ERRORMSG));
            return;
        }
        String body = data.getString(RaonHttpRequest.DATA);

        switch (command) {
            case "requestServiceRegist":
            case "requestServiceRelease":
            case "requestServiceAuth":
            case "requestTokenUpdate":
            case "requestTokenSelect":
            case "checkTokenStatus":
            case "deleteTokens":
                controller.handleJsonResponse(body);
                return;
            case "reportLocalAuthFail":
                Bundle lockStatus = controller.parseLockStatus(body);
                // The code and message are the ones saved in failAuthContext when the local
                // failure happened. The server answer only supplies the lock status.
                controller.deliverResult(controller.failAuthContext.getResultCode(),
                        controller.failAuthContext.getResultMsg(), lockStatus);
                return;
            default:
                break;
        }

        // jobSession is set here on the first pass, so a later answer on the same controller goes
        // to the branch below instead.
        if (controller.jobSession == null) {
            // the job list (bizReqCheck, or the plain-data / transaction requests)
            try {
                controller.jobSession = ResponseParser.parseSessionInfo(body, controller.context);
            } catch (OPException e) {
                OnePassLogger.e(TAG, "MainHandler", e.getMessage());
                controller.finish(e.getCode(), e.getMessage());
                return;
            }
            // A pending log send takes over the flow, and the job list is not acted on yet.
            if (controller.checkLogSendPending()) {
                return;
            }
            // Request types 7 and 9 send their own follow-up request. For other types,
            // launchPlainView returning false means nothing is shown, and the flow continues as a
            // success with 1200.
            if (controller.requestType == 7) {
                controller.sendPlainData();
            } else if (controller.requestType == 9) {
                controller.sendAuthTransaction();
            } else if (!controller.launchPlainView()) {
                controller.handleResult(1200, null);
            }
            return;
        }

        // the answer to a job the controller sent itself (simpleCert): go on with the job list
        try {
            JSONObject json = new JSONObject(body);
            String resultCode = json.getString("resultCode");
            if ("000".equals(resultCode)) {
                controller.handleResult(1200, null);
            } else {
                // Any code other than "000" finishes with the server's code and message. optString
                // gives an empty string when resultMsg is absent, and a non-numeric code ends in
                // 6020.
                controller.finish(Integer.parseInt(resultCode), json.optString("resultMsg"));
            }
        } catch (JSONException | NumberFormatException e) {
            controller.finish(6020, e.getMessage());
        }
    }
}
