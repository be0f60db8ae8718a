/*
 * Checks three PIN rules: full length and digits only, no run of consecutive digits, and no digit
 * repeated in a row.
 */
package com.dalleria.oms.asm.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The PIN rules the PIN screen and the host's PIN listener are checked by. */
public class ASMCheckUtilityTest {

    @Test
    public void aPinIsTheFullLengthOfDigits() {
        assertTrue(ASMCheckUtility.checkNumToByteArray("902735".getBytes(), 6));
        assertFalse(ASMCheckUtility.checkNumToByteArray("90273".getBytes(), 6));
        assertFalse(ASMCheckUtility.checkNumToByteArray("9027a5".getBytes(), 6));
    }

    @Test
    public void consecutiveDigitsUpOrDownAreRefused() {
        assertTrue(ASMCheckUtility.checkSeqA("124578".getBytes(), 3));
        // With limit 3, "913452" holds the ascending run 345 and "076541" the descending run 765,
        // so both are refused. "124578" has no run of three and passes.
        assertFalse(ASMCheckUtility.checkSeqA("913452".getBytes(), 3));
        assertFalse(ASMCheckUtility.checkSeqA("076541".getBytes(), 3));
    }

    @Test
    public void repeatedDigitsAreRefused() {
        assertTrue(ASMCheckUtility.passwd_count_same("112233".getBytes(), 3));
        // Pairs such as 11 pass under limit 3, but a triple such as 000 does not.
        assertFalse(ASMCheckUtility.passwd_count_same("120007".getBytes(), 3));
    }
}
