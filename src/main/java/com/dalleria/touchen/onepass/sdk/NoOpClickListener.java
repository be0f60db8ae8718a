/*
 * A dialog button listener whose onClick ignores the click entirely.
 */
package com.dalleria.touchen.onepass.sdk;

import android.content.DialogInterface;

class NoOpClickListener implements android.content.DialogInterface.OnClickListener {

    NoOpClickListener() {
        super();
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
