/*
 * Converts between a fixed 10-byte nested TLV message and a single Short value. parse checks the
 * outer tag, the outer length against the array size, the inner tag and the inner length before it
 * reads the short at offset 8, and it turns any failed check or out-of-range read into
 * TlvException. toBytes goes the other way: computeLength first calls validateValue, so a null
 * value fails before any buffer is allocated, and then the tags, lengths and value are written at
 * the same offsets that parse reads.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.core.util.ByteReader;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.auth.utility.crypto.StringDecoder;

public class OpenSettingsCmdResp {
    private static final String TAG = "OpenSettingsCmdResp";
    /**
     * Holds the decoded or to-be-encoded value; it stays null until parse or setValue sets it, and
     * toBytes refuses to run while it is null.
     */
    private Short value;

    // Layout: tag 13830, length, tag 10248, length 2, short value
    public static OpenSettingsCmdResp parse(byte[] pAuthnTlv) throws TlvException {
        OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
        try {
            OpenSettingsCmdResp authnOpenSettingsTlv = new OpenSettingsCmdResp();
            if (pAuthnTlv == null) {
                OnePassLogger.e(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
                OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
                throw new TlvException();
            }
            if (ByteReader.readTag(pAuthnTlv, 0) != 13830) {
                OnePassLogger.e(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
                OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
                throw new TlvException(StringDecoder.decode(""));
            }
            // The outer length counts only the bytes after the 4-byte outer header, so a 10-byte
            // message must carry 6 here; a header claiming more than the array holds fails here
            // rather than at a later read.
            if (ByteReader.readLength(pAuthnTlv, 2) + 4 != pAuthnTlv.length) {
                OnePassLogger.e(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
                OnePassLogger.d(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
                throw new TlvException(LockStatusContext.decode(""));
            }
            if (ByteReader.readTag(pAuthnTlv, 4) != 10248) {
                OnePassLogger.e(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
                OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
                throw new TlvException(StringDecoder.decode(""));
            }
            if (ByteReader.readLength(pAuthnTlv, 6) != 2) {
                OnePassLogger.e(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
                OnePassLogger.d(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
                throw new TlvException(LockStatusContext.decode(""));
            }
            // The value fills the two bytes at offsets 8 and 9, after the two 4-byte
            // tag-and-length headers.
            authnOpenSettingsTlv.setValue(Short.valueOf(ByteReader.readShort(pAuthnTlv, 8)));
            OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
            return authnOpenSettingsTlv;
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(TAG, StringDecoder.decode(""),
                    new StringBuilder().insert(0, LockStatusContext.decode("")).append(e.getMessage()).toString());
            OnePassLogger.e(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
            throw new TlvException(StringDecoder.decode(""));
        }
    }

    @Override
    public String toString() {
        // A null value is appended as the text null, as StringBuilder does for a null object, so
        // this does not throw on an unset value.
        return new StringBuilder().insert(0, StringDecoder.decode("")).append(this.value)
                .append(LockStatusContext.decode("")).toString();
    }

    private short computeLength() throws TlvException {
        OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
        try {
            validateValue();
        } catch (TlvException e) {
            OnePassLogger.e(TAG, StringDecoder.decode(""),
                    new StringBuilder().insert(0, LockStatusContext.decode("")).append(e.getMessage()).toString());
            OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
            throw e;
        }
        OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
        // The size is fixed: 4 bytes of outer tag and length plus 6 for the inner tag, the inner
        // length and the 2-byte short, giving 10.
        return (short) ((short) 4 + 6);
    }

    /**
     * Returns true or throws; it never returns false, so callers rely on the exception rather than
     * on the result.
     */
    boolean validateValue() throws TlvException {
        OnePassLogger.d(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
        if (this.value == null) {
            OnePassLogger.e(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
            OnePassLogger.d(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
            throw new TlvException(LockStatusContext.decode(""));
        }
        OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
        return true;
    }

    public byte[] toBytes() throws TlvException {
        OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
        try {
            // Calling this first makes a null value fail with TlvException before the unboxing in
            // the value write could throw NullPointerException.
            short length = computeLength();
            byte[] encoded = new byte[length];
            ByteReader.writeTag((short) 13830, encoded, 0);
            // Writes 6, the byte count after the outer header, which matches the check parse makes
            // against the array length.
            ByteReader.writeLength((short) (length - 4), encoded, 2);
            ByteReader.writeTag((short) 10248, encoded, 4);
            ByteReader.writeLength((short) 2, encoded, 6);
            ByteReader.writeShort(this.value.shortValue(), encoded, 8);
            if (10 != length) {
                OnePassLogger.e(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
                OnePassLogger.d(TAG, StringDecoder.decode(""), LockStatusContext.decode(""));
                throw new TlvException(StringDecoder.decode(""));
            }
            OnePassLogger.d(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
            return encoded;
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(TAG, LockStatusContext.decode(""),
                    new StringBuilder().insert(0, StringDecoder.decode("")).append(e.getMessage()).toString());
            OnePassLogger.e(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
            OnePassLogger.d(TAG, LockStatusContext.decode(""), StringDecoder.decode(""));
            throw new TlvException(LockStatusContext.decode(""));
        }
    }

    public Short getValue() {
        return this.value;
    }

    /**
     * Nothing is checked here; a null is accepted and only rejected when toBytes runs.
     */
    public void setValue(Short value) {
        this.value = value;
    }
}
