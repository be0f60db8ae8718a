/*
 * Holds one short level and supplies a static character-XOR decoder that other store classes call
 * to build separator text for their toString output.
 */
package com.dalleria.oms.asm.store;

import com.priretec.fido.sw.asm.api.ASMAccessDlgSDKHelper;
import com.dalleria.oms.asm.context.LockStatusContext;

public class AsmLogStrings {

    private short level;

    /**
     * @return String	The value read from the obfuscated string when the function was called
     */
    public static String decode(String s) {
        char[] a = s.toCharArray();

        // Walks from the last char toward the first, two at a time: for length 3, index 2 is XORed
        // with 0x7d, index 1 with 0x79, then index 0 with 0x7d before the break; an empty input
        // returns an empty string.
        for(int i = s.length()-1; i >= 0; i--) {
            a[i] = (char)(a[i] ^ 0x7d);

            if(i - 1 >= 0) {
                a[i-1] = (char)(a[i-1] ^ 0x79);
                i--;
            }
            else {
                break;
            }
        }

        return new String(a);
    }

    public short getLevel() {
        return level;
    }

    @Override
    public String toString()
    {
        return ASMAccessDlgSDKHelper.decode("")+level+
                LockStatusContext.decodeString("");
    }

    public void setLevel(short level) {
        this.level = level;
    }

}
