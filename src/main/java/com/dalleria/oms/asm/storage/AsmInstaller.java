/*
 * Resets the ASM store for a fresh install. It returns false only when no store is obtained, as
 * with a null context. Otherwise all four tables are emptied and it returns true.
 */
package com.dalleria.oms.asm.storage;

import android.content.Context;

import com.dalleria.oms.asm.store.AsmDbHelper;

/** The ASM's part of installing the authenticator: a store without an earlier install's rows. */
public class AsmInstaller {

    public static boolean install(Context context) {
        AsmDbHelper asmDb = AsmDbHelper.getInstance(context);
        if (asmDb == null) {
            return false;
        }
        asmDb.clearAll();
        return true;
    }
}
