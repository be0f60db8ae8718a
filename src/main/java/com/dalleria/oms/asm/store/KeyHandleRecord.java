/*
 * Holds a key alias with raw key-handle and challenge bytes, and carries its own copy of the
 * pairwise XOR string decoder, using keys 0x49 and 0x71.
 */
package com.dalleria.oms.asm.store;

import com.dalleria.oms.asm.context.LocalFailCountContext;
import com.dalleria.oms.auth.command.SignCmdResponse;

import java.util.Arrays;

public class KeyHandleRecord {

    private  String alias;
    private  byte[] keyHandle;

    private  byte[] challenge;

    /**
     * @return String	The value read from the obfuscated string when the function was called
     */
    public static String decode(String s) {
        char[] a = s.toCharArray();

        for(int i = s.length()-1; i >= 0; i--) {
            a[i] = (char)(a[i] ^ 0x49);

            if(i - 1 >= 0) {
                a[i-1] = (char)(a[i-1] ^ 0x71);
                i--;
            }
            else {
                break;
            }
        }

        return new String(a);
    }

    public  byte[] getKeyHandle() {
        return keyHandle;
    }

    @Override
    public  String toString()
    {
        // Arrays.toString prints each byte as a signed decimal in a bracketed list, or null for an
        // unset array, so handle and challenge bytes appear in full in this text.
        return LocalFailCountContext.decodeString("")+alias+ SignCmdResponse.decodeText("")+
                Arrays.toString(keyHandle)+LocalFailCountContext.decodeString("")+ Arrays.toString(challenge)+SignCmdResponse.decodeText("");
    }

    public  String getAlias() {
        return alias;
    }

    public  void setKeyHandle(byte[] keyHandle) {
        // Keeps the caller's array reference, as setChallenge does too, so later changes the
        // caller makes to that array show through the getters.
        this.keyHandle = keyHandle;
    }

    public  byte[] getChallenge() {
        return challenge;
    }


    public  void setAlias(String alias) {
        this.alias = alias;
    }

    public  void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

}
