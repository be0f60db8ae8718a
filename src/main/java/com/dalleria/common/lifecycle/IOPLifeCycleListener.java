/*
 * OPLifeCycle calls it with removeData always true.
 */
package com.dalleria.common.lifecycle;

/**
 * Told when the host app goes to the background while a request runs.
 */
public interface IOPLifeCycleListener {

    void onStopBackground(boolean removeData);
}
