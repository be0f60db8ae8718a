/*
 * Decodes single DER/BER elements at a given offset into a ParseResult, and encodes INTEGER, OCTET
 * STRING and SEQUENCE elements. Every reader goes through readHeader for the tag and length. The
 * content readers then copy the value and widen headerSize to the whole element, so a caller steps
 * to the next element by adding it. Only one-byte tags and lengths of up to four bytes are
 * handled. The comparison helpers report equality as 0 and anything else as 1, not an ordering.
 */
package com.dalleria.oms.auth.utility.crypto;

/**
 * Reads DER/BER elements (one-byte tag, short or long form length) for the parsers of this package.
 * headerSize is the tag and length bytes for the header readers, and the whole element for the
 * readers that also return the content.
 */
public class BerCodec {

    /** Tag and length of the element at offset: tagSize = tag, valueSize = length. */
    public ParseResult readHeader(byte[] data, int offset) throws CryptoException {
        if (data == null || offset < 0 || offset + 2 > data.length) {
            throw new CryptoException("no element header at " + offset);
        }
        ParseResult result = new ParseResult();
        // tagSize holds the tag byte itself, read unsigned, not a size.
        result.tagSize = data[offset] & 0xFF;
        int first = data[offset + 1] & 0xFF;
        int length;
        int lengthBytes;
        if (first < 0x80) {
            length = first;
            lengthBytes = 1;
        } else {
            int count = first & 0x7F;
            // Indefinite length (count 0) and lengths over four bytes are refused. For 30 82 01 0A
            // the count is 2 and the length is 0x010A = 266, so headerSize is 4 and limit is
            // position + 266.
            if (count == 0 || count > 4 || offset + 2 + count > data.length) {
                throw new CryptoException("bad element length at " + offset);
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[offset + 2 + i] & 0xFF);
            }
            // With four length bytes and the top bit set, the int turns negative and is rejected
            // here.
            if (length < 0) {
                throw new CryptoException("bad element length at " + offset);
            }
            lengthBytes = 1 + count;
        }
        result.headerSize = 1 + lengthBytes;
        result.valueSize = length;
        // readHeader does not check that limit lies inside data; readValue does.
        result.position = offset + result.headerSize;
        result.limit = result.position + length;
        return result;
    }

    public ParseResult readLength(byte[] data, int offset) throws CryptoException {
        return readHeader(data, offset);
    }

    public ParseResult readTlv(byte[] data, int offset) throws CryptoException {
        return readHeader(data, offset);
    }

    /** A context-specific tag [n]: position = n (or -1 for any other class); headerSize = tag and length bytes. */
    public ParseResult readTag(byte[] data, int offset) throws CryptoException {
        ParseResult result = readHeader(data, offset);
        int tag = result.tagSize;
        // Class bits 10 mark a context-specific tag and the low five bits give its number, so 0xA0
        // gives 0 and 0xA3 gives 3; after this, position no longer points at the content.
        result.position = (tag & 0xC0) == 0x80 ? tag & 0x1F : -1;
        return result;
    }

    /** The whole element: bytes = its content, headerSize = the size of the element. */
    public ParseResult readValue(byte[] data, int offset) throws CryptoException {
        ParseResult result = readHeader(data, offset);
        int start = offset + result.headerSize;
        if (start + result.valueSize > data.length) {
            throw new CryptoException("element runs past the data at " + offset);
        }
        result.bytes = new byte[result.valueSize];
        System.arraycopy(data, start, result.bytes, 0, result.valueSize);
        // From here on headerSize covers tag, length and content, so offset + headerSize is the
        // next element.
        result.headerSize += result.valueSize;
        return result;
    }

    /** As readValue; for a short INTEGER tagSize holds its value. */
    public ParseResult readContent(byte[] data, int offset) throws CryptoException {
        ParseResult result = readValue(data, offset);
        if (result.tagSize == 0x02 && result.valueSize > 0 && result.valueSize <= 4) {
            // The first byte keeps its sign, so 02 01 FF gives -1 and 02 02 00 80 gives 128; once
            // replaced, tagSize no longer tells the tag.
            int value = result.bytes[0];
            for (int i = 1; i < result.valueSize; i++) {
                value = (value << 8) | (result.bytes[i] & 0xFF);
            }
            result.tagSize = value;
        }
        return result;
    }

    /** A BOOLEAN element: found = its value. */
    public ParseResult readFlag(byte[] data, int offset) throws CryptoException {
        ParseResult result = readValue(data, offset);
        // Any non-zero first byte counts as true, and an empty value counts as false.
        result.found = result.valueSize > 0 && result.bytes[0] != 0;
        return result;
    }

    public int getTag(byte tag) {
        return tag & 0xFF;
    }

    /** 0 when the two ranges hold the same bytes, else 1 (also when a range lies outside its array). */
    public int compareRange(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        if (a == null || b == null || length < 0 || aOffset < 0 || bOffset < 0
                || aOffset + length > a.length || bOffset + length > b.length) {
            return 1;
        }
        for (int i = 0; i < length; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return 1;
            }
        }
        return 0;
    }

    public int compareBytes(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        return compareRange(a, aOffset, b, bOffset, length);
    }

    public int matchAt(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        return compareRange(a, aOffset, b, bOffset, length);
    }

    /** A DER INTEGER holding value. */
    public byte[] encodeInteger(int value) {
        // toByteArray gives the shortest two's-complement form, so 128 becomes 00 80 and encodes
        // as 02 02 00 80.
        byte[] content = java.math.BigInteger.valueOf(value).toByteArray();
        return wrap(0x02, content);
    }

    /** A DER OCTET STRING holding data. */
    public byte[] encodeBytes(byte[] data) {
        return wrap(0x04, data);
    }

    /** A DER SEQUENCE around already encoded elements. */
    public byte[] wrapSequence(byte[] content) {
        return wrap(0x30, content);
    }

    private static byte[] wrap(int tag, byte[] content) {
        int length = content.length;
        byte[] lengthBytes;
        if (length < 0x80) {
            lengthBytes = new byte[]{(byte) length};
        } else {
            // The long form puts the number of length bytes in the low seven bits of the first
            // byte; 300 needs two, giving 82 01 2C.
            int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            lengthBytes = new byte[count + 1];
            lengthBytes[0] = (byte) (0x80 | count);
            for (int i = 0; i < count; i++) {
                // Bytes are filled from the end, lowest byte first, which leaves them big-endian.
                lengthBytes[count - i] = (byte) (length >> (8 * i));
            }
        }
        byte[] out = new byte[1 + lengthBytes.length + length];
        out[0] = (byte) tag;
        System.arraycopy(lengthBytes, 0, out, 1, lengthBytes.length);
        System.arraycopy(content, 0, out, 1 + lengthBytes.length, length);
        return out;
    }
}
