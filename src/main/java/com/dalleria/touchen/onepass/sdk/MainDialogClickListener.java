package com.dalleria.touchen.onepass.sdk;

import android.content.DialogInterface;

import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.dalleria.common.logger.OnePassLogger;

/**
 * Dialog click listener that finishes the transaction and returns the result to the calling app.
 *
 */
class MainDialogClickListener implements DialogInterface.OnClickListener {

    final ResponseHandler dialogState;

    MainDialogClickListener(ResponseHandler dialogState) {
        this.dialogState = dialogState;
    }

    /**
     * This method is called when a button of the dialog is clicked.
     *
     * @param dialog
     *            The dialog that has been clicked.
     * @param which
     *            A value to identify button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        OnePassLogger.i("OPMainActivity", AttestationCertificateChain.unmaskString(""),
                MetadataTOCJwt.unmaskString(""));

        this.dialogState.owner.owner.notifyFinished();

        OnePassManager.ResponseToApp(this.dialogState.owner.owner.callerId, this.dialogState.owner.resultBundle);

        OnePassLogger.d("OPMainActivity", AttestationCertificateChain.unmaskString(""),
                MetadataTOCJwt.unmaskString(""));

    }

}
