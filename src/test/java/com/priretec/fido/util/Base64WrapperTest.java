/*
 * Checks URL-safe, unpadded Base64 encoding and decoding both ways, and that text of an impossible
 * length is refused.
 */
package com.priretec.fido.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64WrapperTest {

    @Test
    public void urlSafeWithoutPaddingBothWays() {
        byte[] data = {(byte) 0xFB, (byte) 0xFF, 0x01, 0x02};

        // Bytes 0xFB 0xFF 0x01 give the symbol values 62, 63, 60 and 1, and the URL-safe alphabet
        // writes 62 and 63 as - and _; decoding accepts the text with or without padding.
        assertEquals("-_8BAg", new String(Base64Wrapper.encodeUrlSafe(data)));
        assertArrayEquals(data, Base64Wrapper.decodeUrlSafeFromString("-_8BAg"));
        assertArrayEquals(data, Base64Wrapper.decodeUrlSafeFromString("-_8BAg=="));
    }

    @Test(expected = IllegalArgumentException.class)
    public void brokenTextIsRefused() {
        // One character carries only six bits, which is less than a byte.
        Base64Wrapper.decodeUrlSafeFromString("a");
    }
}
