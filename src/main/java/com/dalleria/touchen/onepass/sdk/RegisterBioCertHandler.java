/*
 * Handles the result of a biometric certificate step during registration. Messages with what 1000
 * and 1001 go through the same steps, and any other what is only logged. On resultCode 1200 it
 * takes the public-key hash and a URL-safe Base64 certificate from OPCertManagerHelper for the
 * registration's issueType, stores raw certificate bytes from the bundle on the registration, and
 * sends the UAF response with that context. Any other code is reported as an error with the
 * bundle's message.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.client.asm.protocol.StatusCode;
import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.biocertmanager.OPCertManagerHelper;
import com.dalleria.touchen.onepass.sdk.context.AdditionalBioCertResponseContext;

class RegisterBioCertHandler extends OPHandler {

    final RegistrationHandler registerManager;

    RegisterBioCertHandler(RegistrationHandler registration) {
        super();
        registerManager = registration;
    }

    public void handleMessage(Message msg) {
        OnePassLogger.d("OPRegister", StatusCode.decode(""), MetadataStatement.decode(""));
        if(msg.what == 1000) {
            OnePassLogger.i("OPRegister", StatusCode.decode(""), MetadataStatement.decode(""));
            Bundle b = msg.getData();
            int resultCode = b.getInt("resultCode");
            String resultMsg = b.getString("resultMsg");
            if(resultCode == 1200) {
                AdditionalBioCertResponseContext contentContext = new AdditionalBioCertResponseContext();
                // The hash and certificate placed in the response context come from the helper
                // instance for this issueType and context. The certificate field on the
                // registration is taken from the message bundle instead.
                OPCertManagerHelper helper = OPCertManagerHelper.getInstance(registerManager.issueType, registerManager.context);
                contentContext.setPukHash(helper.getPublicKeyHASH());
                contentContext.setCertificate(Base64Wrapper.encodeUrlSafeToString(helper.getCertificate()));
                registerManager.certificate = b.getByteArray(StatusCode.decode(""));
                // sendResponse reuses the uafMessage already stored on the registration, so that
                // value must be set before this message arrives.
                registerManager.sendResponse(registerManager.uafMessage, contentContext);
            } else {
                // The failure code and message from the bundle are passed straight to reportError.
                registerManager.reportError(resultCode, resultMsg);
            }
        } else if(msg.what == 1001) {
            OnePassLogger.i("OPRegister", MetadataStatement.decode(""), StatusCode.decode(""));
            Bundle b = msg.getData();
            int resultCode = b.getInt("resultCode");
            String resultMsg = b.getString("resultMsg");
            if(resultCode == 1200) {
                AdditionalBioCertResponseContext contentContext = new AdditionalBioCertResponseContext();
                OPCertManagerHelper helper = OPCertManagerHelper.getInstance(registerManager.issueType, registerManager.context);
                contentContext.setPukHash(helper.getPublicKeyHASH());
                contentContext.setCertificate(Base64Wrapper.encodeUrlSafeToString(helper.getCertificate()));
                registerManager.certificate = b.getByteArray(MetadataStatement.decode(""));
                registerManager.sendResponse(registerManager.uafMessage, contentContext);
            } else {
                registerManager.reportError(resultCode, resultMsg);
            }
        }
        OnePassLogger.d("OPRegister", StatusCode.decode(""), MetadataStatement.decode(""));
    }
}
