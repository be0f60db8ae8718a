/*
 * Dialog click listener that asks the shared loggerManager on OnePassMainController to send the
 * log file. A ResponseHandler built from this listener receives the answer.
 */
package com.dalleria.touchen.onepass.sdk;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The "send" button of the log consent dialog: sends the log file, then the result goes to the
 * host app ({@link ResponseHandler}).
 */
class OPMainScreen implements DialogInterface.OnClickListener {

    final OnePassMainController controller;

    final OnePassMainController owner;

    final Bundle job;

    final Bundle resultBundle;

    /**
     * The same controller fills both controller fields, and the same Bundle fills both job fields.
     */
    OPMainScreen(OnePassMainController controller, Bundle result) {
        this.controller = controller;
        this.owner = controller;
        this.job = result;
        this.resultBundle = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OnePassMainController.loggerManager.sendLogFileWhihServer(new ResponseHandler(this));
    }
}
