/*
 * Turns a Message into an alert on the controller's context that cannot be cancelled, so the user
 * must press OK. The OK listener receives this handler, the result code from what and the text.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.AlertDialog;
import android.os.Message;

import com.dalleria.common.OPHandler;

/**
 * Shows a message to the user before the controller finishes: {@code what} is the result code,
 * {@code obj} the message; its button passes both on ({@link DialogClickListener}).
 */
class DialogHost extends OPHandler {

    final OnePassMainController controller;

    DialogHost(OnePassMainController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A non-String obj gives a null message, so the alert then shows no text.
        String message = (msg.obj instanceof String) ? (String) msg.obj : null;
        new AlertDialog.Builder(controller.context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(this, msg.what, message))
                .show();
    }
}
