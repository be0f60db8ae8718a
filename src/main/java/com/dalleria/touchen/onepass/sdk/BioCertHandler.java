/*
 * Handles the outcome of a biocert step for an AuthenticationSession. For message codes 1000 and
 * 1001 with resultCode 1200, it builds an AdditionalBioCertResponseContext from the
 * OPCertManagerHelper for the session's issueType and context. That context holds the helper's
 * public key hash and its certificate as URL-safe Base64. It then stores a byte array from the
 * message on the session as privateCertificate and sends the session's uafMessage with that
 * context. Other result codes go to notifyError, and other message codes are only logged.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.application.DiscoveryData;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.biocertmanager.OPCertManagerHelper;
import com.dalleria.touchen.onepass.sdk.context.AdditionalBioCertResponseContext;

/**
 * 등록/인증 요청시 biocert 관련 결과 처리.
 */
class BioCertHandler extends OPHandler {

	final AuthenticationSession authHost;

	BioCertHandler(AuthenticationSession authHost) {
		super();
		this.authHost = authHost;
	}

	@Override
	public void handleMessage(Message msg) {
		OnePassLogger.d("OPAuthentication", AttestationCertificateChain.unmaskString(""), DiscoveryData.decodeText(""));
		OnePassLogger.i("OPAuthentication", AttestationCertificateChain.unmaskString(""), DiscoveryData.decodeText(""));
		int requestCode = msg.what;
		if(requestCode == 1000) {
			Bundle data = msg.getData();
			// A missing resultCode reads as 0. Like any code other than 1200, it goes to
			// notifyError.
			int resultCode = data.getInt("resultCode");
			String resultMsg = data.getString("resultMsg");

			if(resultCode == 1200) {
				AdditionalBioCertResponseContext context = new AdditionalBioCertResponseContext();
				OPCertManagerHelper biotoken = OPCertManagerHelper.getInstance(authHost.issueType, authHost.context);
				context.setPukHash(biotoken.getPublicKeyHASH());
				context.setCertificate(Base64Wrapper.encodeUrlSafeToString(biotoken.getCertificate()));
				// getByteArray yields null when the key is absent, so privateCertificate can be
				// set to null here.
				authHost.privateCertificate = data.getByteArray(AttestationCertificateChain.unmaskString(""));
				authHost.sendUafResponse(authHost.uafMessage, context);
			}
			else {
				authHost.notifyError(resultCode, resultMsg);
			}
		}
		else if(requestCode == 1001) {
			// Takes the same steps as code 1000, except for the call that supplies the key used to
			// read privateCertificate.
			Bundle data = msg.getData();
			int resultCode = data.getInt("resultCode");
			String resultMsg = data.getString("resultMsg");

			if(resultCode == 1200) {
				AdditionalBioCertResponseContext context = new AdditionalBioCertResponseContext();
				OPCertManagerHelper biotoken = OPCertManagerHelper.getInstance(authHost.issueType, authHost.context);
				context.setPukHash(biotoken.getPublicKeyHASH());
				context.setCertificate(Base64Wrapper.encodeUrlSafeToString(biotoken.getCertificate()));
				authHost.privateCertificate = data.getByteArray(DiscoveryData.decodeText(""));
				authHost.sendUafResponse(authHost.uafMessage, context);
			}
			else {
				authHost.notifyError(resultCode, resultMsg);
			}
		}
		OnePassLogger.d("OPAuthentication", AttestationCertificateChain.unmaskString(""), DiscoveryData.decodeText(""));
	}
}
