package com.dalleria.oms.asm.store;

import android.database.Cursor;

import com.dalleria.oms.auth.process.AuthKeyNames;
import com.dalleria.oms.auth.utility.crypto.CipherKey2;

public class ConfigColumns {

    public static final String AUTH_INDEX = "authindex";
    public static final String CONFIG_TBL = "configtbl";

    public static short getAuthIndex(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(AUTH_INDEX));
    }

    /**
     * @return String	The value read from the obfuscated string when the function was called
     */
    public static String getAuthKeyNames() {
        return AuthKeyNames.decode("");
    }

    /**
     * @return String	The value read from the obfuscated string when the function was called
     */
    public static String getCipherKey() {
        return CipherKey2.decode("");
    }

    /**
     * @return String	The value read from the obfuscated string when the function was called
     */
    public static String getAuthKeyName() {
        return AuthKeyNames.decode("");
    }
}
