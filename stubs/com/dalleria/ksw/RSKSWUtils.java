/*
 * Stand-in for the vendor's native certificate library's utilities (com.dalleria.ksw, JNI, not published anywhere).
 * encode(bytes, flags) gives Base64 text with android.util.Base64 flags.
 */
package com.dalleria.ksw;

import android.util.Base64;

public class RSKSWUtils {

    public static String encode(byte[] data, int flags) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, flags);
    }
}
