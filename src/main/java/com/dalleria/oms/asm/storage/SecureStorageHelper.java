/*
 * Runs setup in two steps and reports success only when initialize succeeds and validate then also
 * returns true. A failed initialize skips validate.
 */
package com.dalleria.oms.asm.storage;

import android.content.Context;

import com.dalleria.oms.auth.storage.SecureStorageSetup;

/** Installs the authenticator itself: its protected descriptor, then its entry in the authenticator's store. */
public class SecureStorageHelper {

    public static boolean storeProtectedRecord(Context context) {
        if (!SecureStorageSetup.initialize(context)) {
            return false;
        }
        return SecureStorageSetup.validate(context);
    }
}
