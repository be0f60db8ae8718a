/*
 * Dialog button listener that dismisses the dialog and then finishes the Activity it was given,
 * whichever button was pressed.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the Activity when the alert's button is pressed.
 */
class ActivityCloseListener implements DialogInterface.OnClickListener {

    final Activity activity;

    ActivityCloseListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
