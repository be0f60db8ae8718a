/*
 * Static, stateless helpers. encode gives upper-case hex through HexCodec, and toHex and
 * toHexString are its other names. slice and copyRange go straight to ByteReader.readBytes and
 * keep its bounds checks.
 */
package com.priretec.fido.core.util;

import com.dalleria.oms.auth.utility.crypto.HexCodec;

import java.io.ByteArrayOutputStream;

/**
 * Hex text of bytes for the logs, and byte-array joins and ranges.
 */
public final class Hex {

    private Hex() {
    }

    public static String encode(byte[] data) {
        // A null array gives null text, not an exception.
        return data == null ? null : HexCodec.toHexUpper(data);
    }

    public static String toHex(byte[] data) {
        return encode(data);
    }

    public static String toHexString(byte[] data) {
        return encode(data);
    }

    /**
     * Joins the parts in order and skips null entries, so concat(a, null, b) equals concat(a, b);
     * with no parts it returns an empty array.
     */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    public static byte[] slice(byte[] data, int offset, int length) {
        return ByteReader.readBytes(data, offset, length);
    }

    public static byte[] copyRange(byte[] data, int offset, int length) {
        return ByteReader.readBytes(data, offset, length);
    }
}
