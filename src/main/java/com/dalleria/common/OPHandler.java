/*
 * Passes the main looper explicitly, so an instance can be constructed on any thread, even one
 * that has no Looper of its own.
 */
package com.dalleria.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the SDK's handlers: messages are handled on the main thread.
 */
public class OPHandler extends Handler {

    public OPHandler() {
        super(Looper.getMainLooper());
    }
}
