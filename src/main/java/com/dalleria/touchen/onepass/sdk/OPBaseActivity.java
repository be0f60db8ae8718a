/*
 * Applies the status bar colour when the screen is created and routes the back key to onCancelled,
 * an empty hook that subclasses override.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;

/**
 * Base of the SDK's screens: takes the host app's status bar colour and, when the host app
 * enabled the back key (OnePassManager.EnableBackKey), turns it into {@link #onCancelled()}.
 */
public class OPBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnePassManager.ChangeStatusBarColor(this);
    }

    @Override
    public void onBackPressed() {
        // Until ServerConfig is initialized the back key does nothing. The default Activity finish
        // never runs, because super is not called.
        if (ServerConfig.isInitialized()) {
            onCancelled();
        }
    }

    /** The user cancelled the screen. */
    public void onCancelled() {
    }
}
