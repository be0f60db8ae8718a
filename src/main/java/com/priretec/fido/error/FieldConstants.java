/*
 * Holds static flag masks, a version byte, a type byte and byte-array forms of two MIME type
 * strings, with no behaviour of their own.
 */
package com.priretec.fido.error;

public class FieldConstants {
    public static final short FLAG_NONE = (short) 0x0000;
    public static final short FLAG_HAS_KEY = (short) 0x0008;
    public static final byte VERSION_BYTE = (byte) 0x01;
    public static final short FLAG_TWO = (short) 0x0002;
    public static final short FLAG_ONE = (short) 0x0001;
    public static final short FLAG_ONE_B = (short) 0x0001;
    public static final short FLAG_32 = (short) 0x0020;
    public static final short FLAG_FOUR = (short) 0x0004;
    public static final short FLAG_64 = (short) 0x0040;
    public static final short FLAG_16 = (short) 0x0010;
    public static final byte TYPE_16 = (byte) 0x10;
    /**
     * getBytes() without a charset uses the platform default; each array is one shared instance,
     * so writing into it changes it for every reader.
     */
    public static final byte[] MIME_TEXT_PLAIN = "text/plain".getBytes();
    public static final byte[] MIME_IMAGE_PNG = "image/png".getBytes();
    public static final byte[] EMPTY_BYTES = "".getBytes();
}
