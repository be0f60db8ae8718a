/*
 * These are stateless static helpers. Every 16-bit read name ends in readShort, every 16-bit write
 * name in writeShort, and the byte-range names in readBytes or writeBytes, so a change to one of
 * those four changes all of its aliases. Reads take (data, offset) and writes take (value, data,
 * offset). Nothing tracks a position, so callers advance their own offset by 2, 4 or the range
 * length. Only readBytes checks bounds itself; the others fail with the array's own
 * ArrayIndexOutOfBoundsException.
 */
package com.priretec.fido.core.util;

import java.util.Arrays;

/**
 * Reads and writes the fields of UAF TLV messages. As in the FIDO UAF
 * authenticator commands, tags, lengths and numbers are little-endian:
 * a UINT16 is written low byte first, a UINT32 likewise.
 * Every name that the TLV codecs use for a read or a write is here, so that
 * ByteBufferUtil, ByteSlicer and TLVHelper share this one implementation.
 */
public class ByteReader {

    protected ByteReader() {
    }

    // ---- 16-bit reads (tag, length, value) ----

    public static short readShort(byte[] data, int offset) {
        // Masking each byte with 0xFF stops its sign from spreading into the upper bits before the
        // OR. Bytes 0x34, 0x12 give 0x1234. Bytes 0xFF, 0xFF give (short) 0xFFFF, which is -1, so
        // a length above 32767 read through readLength or getLength comes back negative.
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        // Widens the signed result and masks it to 16 bits, so the 0xFF, 0xFF example yields 65535
        // instead of -1.
        return readShort(data, offset) & 0xFFFF;
    }

    /**
     * This and the following short readers differ only in name; all return readShort's signed
     * value.
     */
    public static short readTag(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static short readLength(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static short getTag(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static short getLength(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static short getShort(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static short readShortLe(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static short readShortAt(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static short readShortValue(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static short readValue(byte[] data, int offset) {
        return readShort(data, offset);
    }

    // ---- 32-bit read ----

    public static int readInt(byte[] data, int offset) {
        // Byte order matches readShort. The top byte, shifted by 24, sets the sign, so bytes 0x00,
        // 0x00, 0x00, 0x80 give Integer.MIN_VALUE.
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    // ---- byte ranges ----

    public static byte[] readBytes(byte[] data, int offset, int length) {
        // Rejects a negative offset or length and any range past the end. A length of 0 at offset
        // data.length passes and yields an empty array.
        if (length < 0 || offset < 0 || offset + length > data.length) {
            throw new IndexOutOfBoundsException(offset + "+" + length + ">" + data.length);
        }
        // Returns a new array, so later writes to data do not reach the result.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static byte[] slice(byte[] data, int offset, int length) {
        return readBytes(data, offset, length);
    }

    public static byte[] subArray(byte[] data, int offset, int length) {
        return readBytes(data, offset, length);
    }

    // ---- 16-bit writes ----

    public static void writeShort(short value, byte[] data, int offset) {
        // A value of 0x1234 writes 0x34 and then 0x12. If only offset exists, the first byte is
        // written before the second store throws.
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Like every write here, this takes a short, so a value above 32767 must be cast first:
     * (short) 0xABCD writes 0xCD, 0xAB. The writers below are all writeShort under other names.
     */
    public static void writeUnsignedShort(short value, byte[] data, int offset) {
        writeShort(value, data, offset);
    }

    public static void writeSignedShort(short value, byte[] data, int offset) {
        writeShort(value, data, offset);
    }

    public static void writeTag(short tag, byte[] data, int offset) {
        writeShort(tag, data, offset);
    }

    public static void writeLength(short length, byte[] data, int offset) {
        writeShort(length, data, offset);
    }

    public static void writeShortLe(short value, byte[] data, int offset) {
        writeShort(value, data, offset);
    }

    public static void writeShortValue(short value, byte[] data, int offset) {
        writeShort(value, data, offset);
    }

    public static void writeValue(short value, byte[] data, int offset) {
        writeShort(value, data, offset);
    }

    public static void putTag(short tag, byte[] data, int offset) {
        writeShort(tag, data, offset);
    }

    public static void putLength(short length, byte[] data, int offset) {
        writeShort(length, data, offset);
    }

    public static void putShort(short value, byte[] data, int offset) {
        writeShort(value, data, offset);
    }

    // ---- 32-bit write ----

    public static void writeInt(int value, byte[] data, int offset) {
        // Same low-first order over four bytes: 0x12345678 writes 0x78, 0x56, 0x34, 0x12.
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) ((value >> 8) & 0xFF);
        data[offset + 2] = (byte) ((value >> 16) & 0xFF);
        data[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    // ---- byte ranges ----

    public static void writeBytes(byte[] src, byte[] dst, int offset) {
        // Copies all of src from dst[offset] on. If it does not fit, arraycopy throws before
        // writing anything.
        System.arraycopy(src, 0, dst, offset, src.length);
    }

    public static void putBytes(byte[] src, byte[] dst, int offset) {
        writeBytes(src, dst, offset);
    }
}
