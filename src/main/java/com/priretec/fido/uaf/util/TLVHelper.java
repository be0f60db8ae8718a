/*
 * Adds no members to ByteReader and cannot be instantiated, so it is used only through
 * ByteReader's static members.
 */
package com.priretec.fido.uaf.util;

import com.priretec.fido.core.util.ByteReader;

/**
 * The assertion codecs' name for the UAF TLV reader and writer.
 */
public final class TLVHelper extends ByteReader {

    private TLVHelper() {
    }
}
