/*
 * Names the token info table columns and reads the aaid and the two token blobs from a Cursor row.
 * It also makes new random tokens as lowercase hex wrapped between a prefix and a suffix decoded
 * at call time.
 */
package com.dalleria.oms.asm.store;

import android.database.Cursor;

import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.error.TlvException;
import com.dalleria.oms.auth.storage.SecureStorageSetup;
import com.dalleria.oms.auth.utility.crypto.HexCodec;
import com.dalleria.oms.auth.utility.crypto.TlvParser3;

public class TokenStore {

    public static final String UV_TOKEN = "uvtoken";
    public static final String AAID = "aaid";
    public static final String TOKEN_INFO_TBL = "tokeninfotbl";
    public static final String ASM_TOKEN = "asmtoken";


    public static String readAaid(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(AAID));
    }

    public static String getSecureStorageName() {
        return SecureStorageSetup.decode("");
    }

    public static String newRandomToken() {

        // The 32 random bytes become 64 hex characters below.
        byte[] token = new byte[32];
        try {
            SecureRandomSource.fill(token);

        } catch (TlvException e) {
            // A randomness failure is reported as null instead of an exception, so callers must
            // check the result before storing or comparing it.
            return null;
        }

        String hex = HexCodec.toHexLower(token);

        // The prefix and suffix are decoded on each call; only the middle 64 characters vary
        // between tokens.
        return TlvParser3.xorReverse("") + hex + SecureStorageSetup.decode("");
    }

    public static byte[] readAsmToken(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(ASM_TOKEN));
    }


    /**
     * @return String	The value read from the obfuscated string when the function was called
     */
    public static String getTlvName() {
        return TlvParser3.xorReverse("");
    }

    public static byte[] readUvToken(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(UV_TOKEN));
    }


}
