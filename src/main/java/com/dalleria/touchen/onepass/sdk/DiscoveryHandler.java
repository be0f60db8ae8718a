/*
 * Sends the discovery request posted by DiscoveryController. It creates an OPClientListActivity
 * for the controller's context and points its replies at the controller's responseHandler. It then
 * passes the message bundle and code to sendIntentToRaonFClient. An SdkException on that path is
 * reported to the app at once through sendResponse with code 6027.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Message;

import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.error.SdkException;

/**
 * Discovery 요청을 클라이언트로 전달하는 핸들러.
 * DiscoveryController에서 사용.
 */
class DiscoveryHandler extends OPHandler {

	final DiscoveryController controller;

	DiscoveryHandler(DiscoveryController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void handleMessage(Message msg) {
		OnePassLogger.d("OPDiscoveryActivity", AttestationCertificateChain.unmaskString(""), MetadataStatement.revealString(""));
		try {
			OPClientListActivity instance = new OPClientListActivity(controller.context);
			// Set before sending, so replies from the client reach the controller.
			instance.setResponseHandler(controller.responseHandler);
			instance.sendIntentToRaonFClient(msg.getData(), msg.what, controller.context);
		} catch (SdkException e) {
			OnePassLogger.e("OPDiscoveryActivity", AttestationCertificateChain.unmaskString(""), MetadataStatement.revealString("") + e.getMessage());
			controller.sendResponse(6027, AttestationCertificateChain.unmaskString(""));
			OnePassLogger.d("OPDiscoveryActivity", MetadataStatement.revealString(""), AttestationCertificateChain.unmaskString(""));
			return;
		}
		OnePassLogger.d("OPDiscoveryActivity", MetadataStatement.revealString(""), AttestationCertificateChain.unmaskString(""));
	}
}
