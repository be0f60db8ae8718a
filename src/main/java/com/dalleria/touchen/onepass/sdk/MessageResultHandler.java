/*
 * Logs the Bundle of each Message it receives under the OPRegister tag. It changes no state and
 * sends no reply.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;

/**
 * Receives the progress notes a {@link RegistrationHandler} sends itself and logs them.
 */
class MessageResultHandler extends OPHandler {

    final RegistrationHandler registration;

    MessageResultHandler(RegistrationHandler registration) {
        super();
        this.registration = registration;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        OnePassLogger.i("OPRegister", "MessageResultHandler", String.valueOf(msg.getData()));
    }
}
