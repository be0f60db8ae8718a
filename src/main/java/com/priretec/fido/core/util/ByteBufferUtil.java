/*
 * Subclass that cannot be instantiated and offers ByteReader's static reads and writes under this
 * name.
 */
package com.priretec.fido.core.util;

/**
 * The TLV writers' name for {@link ByteReader}.
 */
public final class ByteBufferUtil extends ByteReader {

    private ByteBufferUtil() {
    }
}
