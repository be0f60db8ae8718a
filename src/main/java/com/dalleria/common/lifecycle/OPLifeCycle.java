/*
 * While registered, every stopped activity triggers a check of this process's importance, and if
 * the process is less important than foreground, the listener receives onStopBackground(true).
 * Moving between the app's own activities keeps the process in the foreground, so no call follows.
 * The Application is looked up by reflection on android.app.ActivityThread rather than taken from
 * a Context.
 */
package com.dalleria.common.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the host app's activities while a request runs ({@link #addObserver()} to
 * {@link #removeObserver()}) and tells the listener when an activity stops and the app is no
 * longer in the foreground.
 */
public class OPLifeCycle implements Application.ActivityLifecycleCallbacks {

    private final IOPLifeCycleListener listener;

    private Application application;

    public OPLifeCycle(IOPLifeCycleListener listener) {
        this.listener = listener;
    }

    /** Starts watching, on the application of the current process. */
    public void addObserver() {
        // Already observing: a second call must not register again, which would double every
        // callback.
        if (application != null) {
            return;
        }
        application = currentApplication();
        // If the lookup failed, nothing is registered and application stays null, so a later
        // addObserver call tries again.
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void removeObserver() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            // Cleared so that a later addObserver can register again.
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
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        // Larger importance values mean less important: IMPORTANCE_FOREGROUND is 100, and a
        // process that is only visible or cached has 200 or more, so 200 > 100 calls the listener.
        // Each further activity that stops while the process is in the background calls it again.
        if (state.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && listener != null) {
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
