/*
 * Turns the reply to a discovery request into a response on its DiscoveryController. A reply that
 * matches the controller's request and succeeded is checked for the discover result type and a
 * zero error code. Its JSON discovery data is then parsed, passed to collectAaids and then to
 * matchAuthenticators, and status 1200 is sent back. Any other reply sends its own error code,
 * with the text SdkException gives for that code.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.application.DiscoveryData;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.error.SdkException;
import com.dalleria.touchen.onepass.sdk.structs.ParamTriple;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

/**
 * Handles the discovery result returned by the FIDO client.
 */
class DiscoveryHandler2 extends OPHandler {
    final DiscoveryController launcher;

    DiscoveryHandler2(DiscoveryController launcher) {
        this.launcher = launcher;
    }

    @Override
    public void handleMessage(Message msg) {
        OnePassLogger.d("OPDiscoveryActivity", ParamTriple.unscramble(""), AesCrypter.unscramble(""));
        int what = msg.what;
        Bundle data = msg.getData();
        int result = data.getInt("resultCode");
        short errorCode;

        // The expected what is the controller's requestIndex plus 3500, so requestIndex 3 needs
        // what 3503. A mismatch, or a result other than RESULT_OK, falls to the error branch.
        if (what == launcher.requestIndex + 3500 && result == Activity.RESULT_OK) {
            if ("DISCOVER_RESULT".equalsIgnoreCase(
                    data.getString("UAFIntentType"))) {
                // A nonzero error code inside a successful discover reply is not passed on; it is
                // reported as 6027 instead.
                errorCode = data.getShort("errorCode");
                if (errorCode == 0) {
                    String allData = data.getString("discoveryData");
                    if (allData != null) { /* Data exists. */
                        OnePassLogger.i("OPDiscoveryActivity", ParamTriple.unscramble(""), AesCrypter.unscramble("") + allData);
                        DiscoveryData discoveryData = new DiscoveryData();
                        discoveryData.fromJSON(allData);
                        launcher.collectAaids(discoveryData);
                        OnePassLogger
                                .i("OPDiscoveryActivity", ParamTriple.unscramble(""), AesCrypter.unscramble(""));
                        launcher.matchAuthenticators(discoveryData);
                        launcher.sendResponse(1200, ParamTriple.unscramble(""));
                    }
                } else {
                    launcher.sendResponse(6027, AesCrypter.unscramble(""));
                }
            }
        } else {
            errorCode = data.getShort("errorCode");
            launcher.sendResponse(errorCode, SdkException.describeCode(errorCode));
        }
        OnePassLogger.d("OPDiscoveryActivity", ParamTriple.unscramble(""), AesCrypter.unscramble(""));
    }
}
