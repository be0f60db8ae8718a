/*
 * A Handler tied to an OPMainScreen that ends that screen's flow when a message arrives. For one
 * send mode, reported by the controller's logger manager, it notifies the controller and hands the
 * owner's job back to the caller identified by callerId. Otherwise it shows a dialog with the
 * success or failure text, chosen by a boolean in the message data, and an OK button handled by a
 * MainDialogClickListener built on this handler.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.processor.AuthPubKey;
import com.priretec.fido.uaf.protocol.TrustedFacets;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;

class ResponseHandler extends OPHandler {
	/**
	 * Gives access to the screen's controller and job in both branches.
	 */
	final OPMainScreen owner;

	ResponseHandler(final OPMainScreen main) {
		owner = main;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		OnePassLogger
				.d("OPMainActivity",
						TrustedFacets.decodeString(""),
						AuthPubKey.decodeMessage(""));

		// send control to app
		if ("".equals(OnePassMainController.loggerManager.getSendMode()) ) {
			OnePassLogger
					.i("OPMainActivity",
							TrustedFacets.decodeString(""),
							AuthPubKey.decodeMessage(""));

			owner.controller.notifyFinished();

			OnePassManager.ResponseToApp(owner.controller.callerId, owner.job);

			OnePassLogger
					.d("OPMainActivity",
							TrustedFacets.decodeString(""),
							AuthPubKey.decodeMessage(""));
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(
				owner.controller.context);
		Bundle bundle = msg.getData();
		// Bundle.getBoolean returns false for a missing key, so a message without this flag shows
		// the failure text.
		boolean result = bundle.getBoolean(TrustedFacets.decodeString(""));

		OnePassLogger.i("OPMainActivity",
				AuthPubKey.decodeMessage(""),
				TrustedFacets.decodeString("") + result);

		if (result) {
			dialog.setMessage(OnePassMainController.loggerManager.getSuccessMsg());
		} else {
			dialog.setMessage(OnePassMainController.loggerManager.getFailMsg());
		}

		dialog.setPositiveButton(
				OnePassMainController.loggerManager.getBtnOkString(),
				new MainDialogClickListener(this));
		// The dialog cannot be dismissed with back or an outside tap; only the OK button closes
		// it, through MainDialogClickListener.
		dialog.setCancelable(false);
		dialog.show();

		OnePassLogger.d("OPMainActivity",
				AuthPubKey.decodeMessage(""),
				TrustedFacets.decodeString(""));
	}

}
