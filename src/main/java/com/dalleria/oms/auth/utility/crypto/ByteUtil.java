/*
 * Converts a digit value to its character for radixes 2 to 36.
 */
package com.dalleria.oms.auth.utility.crypto;

public class ByteUtil {

    // 0~35 값을 radix 진법의 문자로 변환 (범위 밖이면 '\0')
    public static char digitChar(int digit, int radix) {
        if (digit < radix && digit >= 0 && radix >= 2 && radix <= 36) {
            // 48 is '0' and 87 + 10 is 'a', so 11 in radix 16 gives 'b'.
            return (char) (digit < 10 ? digit + 48 : digit + 87);
        }
        return '\0';
    }
}
