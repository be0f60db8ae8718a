/*
 * Converts a command carrying one byte between a nine-byte array and the value field. parse checks
 * an outer tag 13318 whose length covers the rest of the array, then an inner tag 10253 with
 * length 1. It takes byte 8 and requires the array to end there. toBytes asks getLength for the
 * size, and getLength calls isValid, so a null value is rejected before anything is written. It
 * then writes the same layout. Index overruns in parse and toBytes are rethrown as TlvException.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.core.util.ByteReader;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.store.AsmLogStrings;

public class OpenSettingsCmd {

    private static final String TAG = "OpenSettingsCmd";

    /**
     * Null until parse or setValue sets it. While it is null, isValid throws, and through it
     * getLength and toBytes throw too.
     */
    private Byte value;

    /**
     * A null array throws TlvException with no message. Arrays too short for one of the reads
     * reach the IndexOutOfBoundsException handler instead.
     */
    public static OpenSettingsCmd parse(byte[] decoded) throws TlvException {
        OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
        try {
            OpenSettingsCmd command = new OpenSettingsCmd();
            if (null == decoded) {
                OnePassLogger.e(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                throw new TlvException();
            }
            if (ByteReader.readShort(decoded, 0) != 13318) {
                OnePassLogger.e(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                throw new TlvException(SignCmdResponse.decodeText(""));
            }
            // The outer length must equal the number of bytes after the first four, so a valid
            // nine-byte array carries 5 here.
            if (ByteReader.readUnsignedShort(decoded, 2) + 4 != decoded.length) {
                OnePassLogger.e(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
                OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
                throw new TlvException(AsmLogStrings.decode(""));
            }
            if (ByteReader.readShort(decoded, 4) != 10253) {
                OnePassLogger.e(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                throw new TlvException(SignCmdResponse.decodeText(""));
            }
            // Read as signed, unlike the outer length. Only 1 is accepted, so the sign never
            // changes the outcome.
            short len = ByteReader.readShort(decoded, 6);
            if (len != 0x01) {
                OnePassLogger.e(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
                OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
                throw new TlvException(AsmLogStrings.decode(""));
            }
            // The value is set before the total-length check below, but a failing check throws, so
            // a command object with it is not returned.
            command.setValue(Byte.valueOf(decoded[8]));
            // With len fixed at 1, this requires exactly 9 bytes: eight header bytes plus the
            // single value byte.
            if (len + 8 != decoded.length) {
                OnePassLogger.e(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                throw new TlvException(SignCmdResponse.decodeText(""));
            }
            OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
            return command;
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText("") + e.getMessage());
            OnePassLogger.e(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
            throw new TlvException(AsmLogStrings.decode(""));
        }
    }

    @Override
    public String toString() {
        return AsmLogStrings.decode("") + value + SignCmdResponse.decodeText("");
    }

    /**
     * Get total length of the encoded command
     * @return length of the encoded command in bytes
     */
    short getLength() throws TlvException {
        OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));

        try {
            // Validation runs first so that no size is reported for a command lacking its value.
            // Its exception is logged and rethrown as is.
            isValid();
        } catch (TlvException e) {
            OnePassLogger.e(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText("") + e.getMessage());
            OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
            throw e;
        }
        // Outer tag and length, inner tag and length (2 bytes each), plus one value byte
        int size = 4 + 5;
        OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
        return (short) size;
    }

    /**
     * Returns true or throws; it never returns false, so callers depend on the exception rather
     * than on the result.
     */
    boolean isValid() throws TlvException {
        OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));

        if (value == null) {
            OnePassLogger.e(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
            OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
            throw new TlvException(SignCmdResponse.decodeText(""));
        }
        OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
        return true;
    }

    public byte[] toBytes() throws TlvException {
        OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
        try {
            // A TlvException from getLength for a null value is not caught here and leaves before
            // any buffer is allocated.
            short total_length = getLength();
            byte[] encoded = new byte[total_length];
            ByteReader.writeTag((short) 13318, encoded, 0);
            // The outer length is 9 - 4 = 5: the inner tag, the inner length and one value byte.
            ByteReader.writeShort((short) (total_length - 4), encoded, 2);
            ByteReader.writeTag((short) 10253, encoded, 4);
            ByteReader.writeShort((short) 1, encoded, 6);
            // Auto-unboxes the Byte; getLength has already passed isValid, so it is not null here.
            encoded[8] = this.value;
            // getLength returns 9 whenever it returns at all, so this check holds for every
            // command that reaches it.
            if (9 != total_length) {
                OnePassLogger.e(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                OnePassLogger.d(TAG, SignCmdResponse.decodeText(""), AsmLogStrings.decode(""));
                throw new TlvException(SignCmdResponse.decodeText(""));
            }
            OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
            return encoded;
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText("") + e.getMessage());
            OnePassLogger.e(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(TAG, AsmLogStrings.decode(""), SignCmdResponse.decodeText(""));
            throw new TlvException(AsmLogStrings.decode(""));
        }
    }

    /**
     * @return the value
     */
    public Byte getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(Byte value) {
        this.value = value;
    }

}
