/*
 * Dispatches results posted back to OnePassMainController by message code: 10001 checks a server
 * result, 3501 carries registration, 3502 authentication and 3503 deregistration. Successes go to
 * the controller's matching job handler or to finish(1200), and failures go to one of its report
 * methods. Other codes are ignored.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.application.DiscoveryData;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;

/**
 * OPMainActivity 메시지 핸들러.
 * Discovery, 등록, 인증, 해지 결과를
 * OnePassMainController 쪽에서 처리하기 위한 핸들러.
 */
class MainActivityHandler2 extends OPHandler {

	final OnePassMainController mainActivity;

	MainActivityHandler2(OnePassMainController mainActivity) {
		super();
		this.mainActivity = mainActivity;
	}

	@Override
	public void handleMessage(Message msg) {
		OnePassLogger.d("OPMainActivity", DiscoveryData.decodeText(""), AttestationCertificateChain.unmaskString(""));
		int msgType = msg.what;
		Bundle data = msg.getData();
		// Compared with Activity.RESULT_OK (-1). A missing key gives 0, which is handled as a
		// failure.
		int resultCode = data.getInt("resultCode");
		OnePassLogger.i("OPMainActivity", DiscoveryData.decodeText(""), AttestationCertificateChain.unmaskString("") + resultCode);
		switch (msgType) {
			case 10001: {
				if (resultCode == Activity.RESULT_OK) {
					// Only a server code of 1200 finishes. Any other value, including 0 when
					// RESULT is absent, is reported as a failure.
					int resultServerCode = data.getInt("RESULT");
					data.getString("message");
					if (resultServerCode == 1200) {
						mainActivity.finish(1200, null);
					} else {
						mainActivity.reportAuthFailure(resultServerCode, null);
					}
				} else {
					mainActivity.reportAuthFailure(resultCode, null);
				}
			}
			break;

			case 3501: {
				// 등록 결과
				if (resultCode == Activity.RESULT_OK) {
					mainActivity.regJobHandler.onUafResult(msgType, resultCode, data);
				} else {
					// getShort yields 0 if errorCode is missing or was stored with another type.
					short status = data.getShort("errorCode");
					String errMessage = data.getString("message");

					mainActivity.reportAuthFailure(status, errMessage);
				}
			}
			break;

			case 3502: {
				// 인증 결과
				if (resultCode == Activity.RESULT_OK) {
					mainActivity.authJobHandler.onResultReceived(msgType, resultCode, data);
				} else {
					short status = data.getShort("errorCode");
					String errMessage = data.getString("message");
					String aaid = data.getString(DiscoveryData.decodeText(""));
					// The error branches are tried in order. An aaid adds the name resolved for
					// it; otherwise codes 513 and 241 are reported as they are. Status 1 for a
					// non-Raon authenticator is reported as 241, and anything else is a plain auth
					// failure.
					if (aaid != null && !aaid.isEmpty()) {
						mainActivity.reportErrorWithName(status, errMessage, mainActivity.resolveAuthenticatorName(aaid));
					} else if (status == 513 || status == 241) {
						mainActivity.reportError(status, data.getString(AttestationCertificateChain.unmaskString("")));
					} else if (status == 1
							&& !RaonUtil.IsRaonAuthenticator(data.getString(DiscoveryData.decodeText("")))) {
						mainActivity.reportError(241,
								data.getString(AttestationCertificateChain.unmaskString("")));
					} else {
						mainActivity.reportAuthFailure(status, errMessage);
					}
				}
			}
			break;

			case 3503: {
				// 해지 결과
				if (resultCode == Activity.RESULT_OK) {
					mainActivity.deregJobHandler.onActivityResult(msgType, resultCode, data);
				} else {
					// 해지 취소 및 실패는 무조건 error report
					DiscoveryData.decodeText("");
					// Only the status is passed on, with no message.
					short status = data.getShort("errorCode");
					mainActivity.reportAuthFailure(status, null);
				}
			}
			break;
		}
		OnePassLogger.d("OPMainActivity", AttestationCertificateChain.unmaskString(""), DiscoveryData.decodeText(""));
	}
}
