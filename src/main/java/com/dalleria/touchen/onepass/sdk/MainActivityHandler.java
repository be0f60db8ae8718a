/*
 * Routes the result message that comes back to the main controller by its RESULT code. Code 1200
 * goes to handleResult with the whole data bundle. Any other code goes to deliverResult together
 * with a message string read from the bundle.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Message;

import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.protocol.Operation;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;

class MainActivityHandler extends OPHandler {

    final OnePassMainController mainSession;

    MainActivityHandler(OnePassMainController controller) {
        super();
        mainSession = controller;
    }

    public void handleMessage(Message incoming) {
        String message = incoming.getData().getString(Authenticator.decode(""));
        int resultcode = incoming.getData().getInt("RESULT");
        OnePassLogger.i("OPMainActivity", Operation.decodeXor(""), (new StringBuilder(Authenticator.decode(""))).append(message).toString());
        OnePassLogger.i("OPMainActivity", Operation.decodeXor(""), (new StringBuilder(Authenticator.decode(""))).append(resultcode).toString());
        if(resultcode == 1200) {
            mainSession.handleResult(1200, incoming.getData());
        } else {
            // The message text is read only on this non-1200 path. A bundle with no RESULT key
            // gives 0 from getInt, so it also ends up here.
            String msg = incoming.getData().getString(Operation.decodeXor(""));
            OnePassLogger.i("OPMainActivity", Authenticator.decode(""), (new StringBuilder(Operation.decodeXor(""))).append(msg).toString());
            mainSession.deliverResult(resultcode, msg, incoming.getData());
        }
        OnePassLogger.d("OPMainActivity", Authenticator.decode(""), Operation.decodeXor(""));
    }
}
