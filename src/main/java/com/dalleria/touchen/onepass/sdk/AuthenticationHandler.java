/*
 * Handles a message for an authentication session by passing its data bundle to an external client
 * through OPClientListActivity with request code 3502. If the send fails with an SdkException, the
 * session is told of error -1 with the exception text, and the exception does not propagate.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Message;

import com.priretec.fido.uaf.processor.RegReq;
import com.priretec.fido.uaf.protocol.Operation;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.error.SdkException;

class AuthenticationHandler extends OPHandler {

    final AuthenticationSession authManager;

    AuthenticationHandler(AuthenticationSession session) {
        super();
        authManager = session;
    }

    public void handleMessage(Message msg) {
        OnePassLogger.d("OPAuthentication", Operation.decodeXor(""), RegReq.decode(""));
        try {
            OPClientListActivity activity = new OPClientListActivity(authManager.context);
            // The response handler is set before sending, so the client's reply goes back to the
            // session's own handler rather than to this one.
            activity.setResponseHandler(authManager.handler);
            activity.sendIntentToRaonFClient(msg.getData(), 3502, authManager.context);
        }
        catch(SdkException e) {
            OnePassLogger.e("OPAuthentication", Operation.decodeXor(""), (new StringBuilder(RegReq.decode(""))).append(e.getMessage()).toString());
            authManager.notifyError(-1, e.getMessage());
            OnePassLogger.d("OPAuthentication", Operation.decodeXor(""), RegReq.decode(""));
            return;
        }
        OnePassLogger.d("OPAuthentication", Operation.decodeXor(""), RegReq.decode(""));
    }
}
