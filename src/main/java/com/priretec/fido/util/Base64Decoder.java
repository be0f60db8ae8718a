/*
 * Wraps android.util.Base64.decode in the BaseCoder shape: process decodes one whole input range
 * at once into output and sets outLength.
 */
package com.priretec.fido.util;

import android.util.Base64;

/**
 * Base64 decoding for Base64Core; its FLAG_* values are android.util.Base64's.
 */
class Base64Decoder extends BaseCoder {

    private final int flags;

    Base64Decoder(int flags, byte[] output) {
        this.flags = flags;
        this.output = output;
    }

    @Override
    public boolean process(byte[] in, int inOff, int inLen, boolean finish) {
        byte[] decoded;
        try {
            decoded = Base64.decode(in, inOff, inLen, flags);
        } catch (IllegalArgumentException e) {
            // Malformed input is reported as false instead of an exception.
            return false;
        }
        if (output == null || output.length < decoded.length) {
            // A missing or too-small buffer is replaced, not filled, so callers must read output
            // and outLength after process rather than the array they passed in.
            output = decoded;
        } else {
            System.arraycopy(decoded, 0, output, 0, decoded.length);
        }
        outLength = decoded.length;
        return true;
    }

    @Override
    public int calcOutputSize(int inLen) {
        // A loose upper bound: 8 input chars give 8 * 3 / 4 + 10 = 16 bytes.
        return inLen * 3 / 4 + 10;
    }
}
