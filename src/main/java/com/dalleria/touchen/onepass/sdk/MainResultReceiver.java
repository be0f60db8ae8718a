/*
 * Receives the outcome of a request made through a result receiver for OnePassMainController. On
 * RESULT_OK, it finishes with 1200 when the bundle's RESULT is 1200 and otherwise reports a
 * failure with that server code. Any other resultCode is itself reported as the failure code.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

/**
 * OPMainActivity 결과 수신기.
 */
class MainResultReceiver extends ResultReceiver {

	final OnePassMainController mainActivity;

	MainResultReceiver(OnePassMainController mainActivity, Handler handler) {
		super(handler);
		this.mainActivity = mainActivity;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle extraData) {
		super.onReceiveResult(resultCode, extraData);
		OnePassLogger.d("OPMainActivity", MetadataTOCJwt.decipherString(""), AesCrypter.unscramble(""));
		OnePassLogger.i("OPMainActivity", MetadataTOCJwt.decipherString(""), AesCrypter.unscramble("") + resultCode);
		OnePassLogger.i("OPMainActivity", MetadataTOCJwt.decipherString(""), AesCrypter.unscramble("") + extraData);
		if (resultCode == Activity.RESULT_OK) {
			// A missing RESULT reads as 0 and is therefore reported as a failure.
			int resultServerCode = extraData.getInt("RESULT");

			String msg = extraData.getString("message");
			if (resultServerCode == 1200) {
				mainActivity.finish(1200, null);
			} else {
				mainActivity.reportAuthFailure(resultServerCode, null);
			}
		} else {
			mainActivity.reportAuthFailure(resultCode, null);
		}

		// Cleared after every result, so the controller drops its reference to this receiver once
		// it has been used.
		mainActivity.resultReceiver = null;
		OnePassLogger.d("OPMainActivity", MetadataTOCJwt.decipherString(""), AesCrypter.unscramble(""));
	}
}
