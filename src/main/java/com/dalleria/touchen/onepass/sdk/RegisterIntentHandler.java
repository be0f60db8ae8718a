/*
 * The registration counterpart of the authentication intent handler: it forwards the message's
 * data bundle to the external client through OPClientListActivity with request code 3501. Replies
 * are routed to the registration's own handler.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Message;

import com.priretec.fido.uaf.metadata.CodeAccuracyDescriptor;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.error.SdkException;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

class RegisterIntentHandler extends OPHandler {

    final RegistrationHandler registerManagerRef;

    RegisterIntentHandler(RegistrationHandler registration) {
        super();
        registerManagerRef = registration;
    }

    public void handleMessage(Message msg) {
        OnePassLogger.d("OPRegister", AesCrypter.unscramble(""), CodeAccuracyDescriptor.decode(""));
        try {
            OPClientListActivity activity = new OPClientListActivity(registerManagerRef.context);
            activity.setResponseHandler(registerManagerRef.handler);
            activity.sendIntentToRaonFClient(msg.getData(), 3501, registerManagerRef.context);
        }
        catch(SdkException e) {
            OnePassLogger.e("OPRegister", AesCrypter.unscramble(""), (new StringBuilder(CodeAccuracyDescriptor.decode(""))).append(e.getMessage()).toString());
            registerManagerRef.reportError(-1, e.getMessage());
            OnePassLogger.d("OPRegister", AesCrypter.unscramble(""), CodeAccuracyDescriptor.decode(""));
            return;
        }
        OnePassLogger.d("OPRegister", AesCrypter.unscramble(""), CodeAccuracyDescriptor.decode(""));
    }
}
