package com.dalleria.touchen.onepass.sdk;

import android.content.DialogInterface;

/**
 * Passes the stored index and message to the controller and dismisses the dialog.
 */
class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * The host of this {@link DialogClickListener}.
     */
    final DialogHost host;

    final int index;

    final String message;

    /**
     * @param host The host of this {@link DialogClickListener}.
     * @param index The index passed on when the dialog is clicked.
     * @param message The message passed on when the dialog is clicked.
     */
    DialogClickListener(DialogHost host, int index, String message) {
        this.host = host;
        this.index = index;
        this.message = message;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * The clicked button {@code which} is ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.controller.finishMessageDialog(index, message);
        dialog.dismiss();
    }
}
