/*
 * Creates a fresh OnePassMainController in onCreate, gives it a main-looper handler and starts it
 * with the launching Intent. Any message on that handler finishes the Activity with no closing
 * animation.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The screen a request runs in when the host app gives no Activity to run it in: it starts the
 * {@link OnePassMainController} with its Intent and closes when the controller has finished.
 */
public class OPBackgroundActivity extends Activity {

    private OnePassMainController controller;

    private final Handler finishHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finish();
            overridePendingTransition(0, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new OnePassMainController();
        // Set before start, so the handler is already in place whenever the controller signals
        // completion.
        controller.setHandler(finishHandler);
        controller.start(getIntent(), this);
    }
}
