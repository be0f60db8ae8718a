/*
 * Stand-in for the vendor's native certificate library (com.dalleria.ksw, JNI, not published anywhere).
 * Only the members the SDK calls; nothing native is loaded.
 */
package com.dalleria.ksw;

import android.content.Context;

public class RSKSWLibrary {

    /** The native library would be loaded here; the Java stand-in (RSKSWCertificate, RSKSWUtils) needs no loading. */
    public static void initJniLib(Context context) {
    }
}
