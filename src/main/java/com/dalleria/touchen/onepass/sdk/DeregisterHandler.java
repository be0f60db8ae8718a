/*
 * Forwards each deregistration message: it builds an OPClientListActivity on the operation's
 * context and points that object's responses at the operation's handler. It then passes the
 * incoming bundle on with request code 3503. An SdkException from any of these steps is reported
 * through the operation's notifyError with code -1, and handling ends early.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Message;

import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.processor.AuthPubKey;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.error.SdkException;

class DeregisterHandler extends OPHandler {
    final DeregisterOperation processor;

    DeregisterHandler(DeregisterOperation processor) {
        this.processor = processor;
    }

    @Override
    public void handleMessage(Message msg) {
        OnePassLogger.d("OPDeregister", AuthPubKey.unscramble(""), Authenticator.unscramble(""));
        try {
            OPClientListActivity opClientActivity = new OPClientListActivity(processor.context);
            // The response handler is set before the send, so a reply already has somewhere to go.
            // The message bundle is passed on exactly as received.
            opClientActivity.setResponseHandler(processor.handler);
            opClientActivity.sendIntentToRaonFClient(msg.getData(), 3503,
                    processor.context);
        } catch (SdkException e) {
            OnePassLogger.e("OPDeregister", AuthPubKey.unscramble(""), Authenticator.unscramble("") + e.getMessage());
            processor.notifyError(-1, e.getMessage());
            OnePassLogger.d("OPDeregister", AuthPubKey.unscramble(""), Authenticator.unscramble(""));
            return;
        }
        OnePassLogger.d("OPDeregister", AuthPubKey.unscramble(""), Authenticator.unscramble(""));
    }
}
