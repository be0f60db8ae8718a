/*
 * Stand-in for the vendor's native certificate library (com.dalleria.ksw, JNI, not published anywhere).
 * Only the members the SDK calls; nothing native is loaded.
 */
package com.dalleria.ksw;

import android.content.Context;

public class RSKSWLibrary {

    private static boolean initialized = false;

    /** The native library would be loaded here; the Java stand-in needs no loading. */
    public static void initJniLib(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
