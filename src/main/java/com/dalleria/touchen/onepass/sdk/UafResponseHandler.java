/*
 * Shows an alert in the authentication session's context when a response message carries one
 * particular error code. The alert's two strings are both read from the message bundle.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.priretec.fido.uaf.application.SendUAFResponse;
import com.priretec.fido.uaf.processor.RegReq;
import com.dalleria.common.OPHandler;

class UafResponseHandler extends OPHandler {

    final AuthenticationSession authManagerRef;

    UafResponseHandler(AuthenticationSession session) {
        super();
        authManagerRef = session;
    }

    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        String errorCode = data.getString(RegReq.decode(""));
        // Only the matching error code is shown to the user
        if(SendUAFResponse.decode("").equals(errorCode)) {
            Log.e(RegReq.decode(""), SendUAFResponse.decode(""));
            // Any other code, or no code at all, leaves the message without an alert. Calling
            // equals on the constant keeps a null code from throwing.
            DialogHelper.showAlert(authManagerRef.context, data.getString(RegReq.decode("")), data.getString(SendUAFResponse.decode("")));
        }
    }
}
