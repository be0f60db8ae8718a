package com.dalleria.touchen.onepass.sdk;

import android.content.DialogInterface;
import android.os.Bundle;

import com.priretec.fido.uaf.metadata.CodeAccuracyDescriptor;
import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.dalleria.common.logger.OnePassLogger;

/**
 * Dialog click listener that finishes the transaction and returns the result bundle to the calling app.
 *
 */
class DialogOkListener implements DialogInterface.OnClickListener {

    final OnePassMainController owner;

    final Bundle resultBundle;

    DialogOkListener(OnePassMainController owner, Bundle resultBundle) {
        this.owner = owner;
        this.resultBundle = resultBundle;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        OnePassLogger.i("", CodeAccuracyDescriptor.unmaskString(""),
                MetadataStatement.unmaskString(""));


        this.owner.notifyFinished();

        OnePassMainController.loggerManager.setLogSendSucceed();

        // send the result bundle back to the calling app.
        OnePassManager.ResponseToApp(this.owner.callerId, this.resultBundle);
    }
}
