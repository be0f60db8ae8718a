package com.dalleria.common.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the host app's activities while a request runs ({@link #addObserver()} to
 * {@link #removeObserver()}) and tells the listener when the last started one stops.
 */
public class OPLifeCycle implements Application.ActivityLifecycleCallbacks {

    private final IOPLifeCycleListener listener;

    private Application application;

    private int started = 0;

    public OPLifeCycle(IOPLifeCycleListener listener) {
        this.listener = listener;
    }

    /** Starts watching, on the application of the current process. */
    public void addObserver() {
        if (application != null) {
            return;
        }
        application = currentApplication();
        if (application != null) {
            started = 0;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void removeObserver() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            application = null;
        }
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        if (started <= 0 && listener != null) {
            listener.onStopBackground(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
