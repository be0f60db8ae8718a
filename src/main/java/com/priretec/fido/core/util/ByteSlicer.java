/*
 * Subclass that cannot be instantiated; ByteReader's static range methods are reached through this
 * name.
 */
package com.priretec.fido.core.util;

/**
 * The TLV readers' name for {@link ByteReader}'s byte ranges.
 */
public final class ByteSlicer extends ByteReader {

    private ByteSlicer() {
    }
}
