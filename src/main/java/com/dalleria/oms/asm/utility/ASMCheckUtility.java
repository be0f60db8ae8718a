/*
 * Checks a PIN held as a byte array: one method tests ASCII-digit format and exact length, two
 * test weak patterns, and each returns true when the PIN passes. The pattern checks compare raw
 * neighbouring byte values without testing for digits.
 */
package com.dalleria.oms.asm.utility;

/** The PIN rules: digits only and the full length; no run of consecutive or repeated digits. */
public class ASMCheckUtility {

    /** True when the PIN is {@code length} ASCII digits. */
    public static boolean checkNumToByteArray(byte[] pin, int length) {
        // A null PIN, or one of any other length, fails before a single byte is looked at.
        if (pin == null || pin.length != length) {
            return false;
        }
        for (byte b : pin) {
            if (b < '0' || b > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the PIN holds no run of {@code seqLength} digits that go up or down by one
     * (e.g. 123 or 987 for a length of 3).
     */
    public static boolean checkSeqA(byte[] pin, int seqLength) {
        // A limit below 2 turns the rule off; without this guard a limit of 1 would reject every
        // PIN of two or more bytes.
        if (pin == null || seqLength < 2) {
            return true;
        }
        // Both counters start at 1 for the first byte. E.g. "1235" with a limit of 3: up becomes 2
        // at '2' and 3 at '3', so the check fails.
        int up = 1;
        int down = 1;
        for (int i = 1; i < pin.length; i++) {
            int diff = pin[i] - pin[i - 1];
            up = diff == 1 ? up + 1 : 1;
            down = diff == -1 ? down + 1 : 1;
            if (up >= seqLength || down >= seqLength) {
                return false;
            }
        }
        return true;
    }

    /** True when the PIN holds no run of {@code sameLength} equal digits (e.g. 111 for a length of 3). */
    public static boolean passwd_count_same(byte[] pin, int sameLength) {
        if (pin == null || sameLength < 2) {
            return true;
        }
        int run = 1;
        for (int i = 1; i < pin.length; i++) {
            // Counts the same way with a difference of 0. E.g. "1121" with a limit of 3 never gets
            // past 2 and passes.
            run = pin[i] == pin[i - 1] ? run + 1 : 1;
            if (run >= sameLength) {
                return false;
            }
        }
        return true;
    }
}
