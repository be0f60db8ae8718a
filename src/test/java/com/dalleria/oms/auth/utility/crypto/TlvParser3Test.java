/*
 * Feeds TlvParser3 a nested DER structure whose lengths use the one-byte long form (0x81, then the
 * length). It checks that getSignature returns the 200-byte value and that getVersion equals the
 * whole input length, 211.
 */
package com.dalleria.oms.auth.utility.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TlvParser3Test {

    @Test
    public void attributeOf200BytesIsRead() throws Exception {
        // SEQUENCE { SEQUENCE { OID (empty), UTF8String of 200 bytes } }, lengths in long form
        byte[] data = new byte[3 + 3 + 2 + 3 + 200];
        // Outer length 208 is 211 minus its own three header bytes, and the inner 205 is 208 minus
        // three more; the 200 value bytes stay zero.
        byte[] head = {0x30, (byte) 0x81, (byte) 208, 0x30, (byte) 0x81, (byte) 205, 0x06, 0x00,
                0x0C, (byte) 0x81, (byte) 200};
        System.arraycopy(head, 0, data, 0, head.length);

        TlvParser3 parser = new TlvParser3(data, 0);

        assertEquals(200, parser.getSignature().length);
        assertEquals(data.length, parser.getVersion());
    }
}
