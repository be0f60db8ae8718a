/*
 * Wraps android.util.Base64.encode in the BaseCoder shape, encoding the whole range in one call;
 * the three public flags let calcOutputSize size the text.
 */
package com.priretec.fido.util;

import android.util.Base64;

/**
 * Base64 encoding for Base64Core; its FLAG_* values are android.util.Base64's.
 */
class Base64Encoder extends BaseCoder {

    public final boolean doPadding;
    public final boolean doNewLine;
    public final boolean doCRLF;
    private final int flags;

    Base64Encoder(int flags, byte[] output) {
        this.flags = flags;
        this.output = output;
        this.doPadding = (flags & Base64.NO_PADDING) == 0;
        this.doNewLine = (flags & Base64.NO_WRAP) == 0;
        this.doCRLF = (flags & Base64.CRLF) != 0;
    }

    @Override
    public boolean process(byte[] in, int inOff, int inLen, boolean finish) {
        byte[] encoded = Base64.encode(in, inOff, inLen, flags);
        if (output == null || output.length < encoded.length) {
            // As in decoding, a missing or too-small buffer is replaced, so read output after
            // process.
            output = encoded;
        } else {
            System.arraycopy(encoded, 0, output, 0, encoded.length);
        }
        outLength = encoded.length;
        return true;
    }

    @Override
    public int calcOutputSize(int inLen) {
        // Four characters per started group of three bytes: 5 bytes give (5 + 2) / 3 * 4 = 8.
        int len = (inLen + 2) / 3 * 4;
        if (doNewLine) {
            // One line break per 57 input bytes plus one, each two bytes with CRLF: 57 bytes give
            // 76 + 2 = 78, or 80 with CRLF.
            len += (inLen / 57 + 1) * (doCRLF ? 2 : 1);
        }
        return len;
    }
}
