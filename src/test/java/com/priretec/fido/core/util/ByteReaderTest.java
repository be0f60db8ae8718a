package com.priretec.fido.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.priretec.fido.uaf.util.TLVHelper;

import org.junit.Test;

public class ByteReaderTest {

    @Test
    public void tagsLengthsAndCountersAreLittleEndian() {
        byte[] buf = new byte[8];
        TLVHelper.writeTag((short) 0x3E01, buf, 0);
        TLVHelper.writeLength((short) 0x0102, buf, 2);
        TLVHelper.writeInt(0x01020304, buf, 4);

        assertArrayEquals(new byte[] {0x01, 0x3E, 0x02, 0x01, 0x04, 0x03, 0x02, 0x01}, buf);
        assertEquals((short) 0x3E01, ByteReader.readTag(buf, 0));
        assertEquals(0x0102, ByteReader.readLength(buf, 2));
        assertEquals(0x01020304, ByteReader.readInt(buf, 4));
    }

    @Test
    public void unsignedShortReadsAboveShortRange() {
        byte[] buf = {(byte) 0xFF, (byte) 0xFF};
        assertEquals(-1, ByteReader.readShort(buf, 0));
        assertEquals(0xFFFF, ByteReader.readUnsignedShort(buf, 0));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void readingPastTheEndFails() {
        ByteReader.readBytes(new byte[4], 2, 3);
    }
}
