/*
 * Handles the final message of a main-controller run: it first tells the controller it has
 * finished, then returns the stored extras bundle to the calling app named by the controller's
 * callerId.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.application.StatusCode;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;

class CompletionHandler extends OPHandler {

    final OnePassMainController owner;

    final Bundle extras;

    CompletionHandler(OnePassMainController controller, Bundle bundle) {
        super();
        owner = controller;
        extras = bundle;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        OnePassLogger.i("", StatusCode.decodeText(""), StatusCode.decodeText(""));
        owner.notifyFinished();
        OnePassManager.ResponseToApp((owner.callerId), extras);
    }
}
