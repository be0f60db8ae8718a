/*
 * Parses and builds a binary response made of tag-length-value blocks: a 4-byte outer header, a
 * status block and, only when the status is zero, a key block followed by an optional extra-data
 * block. parse walks the bytes from offset 0 and fills a new instance through its setters.
 * serialize reverses this, sizing its buffer with encodedLength, which first runs validate, so the
 * status must be set, and the key too when the status is zero. sameAs compares two instances field
 * by field, and decryptString is a standalone character XOR helper that decode delegates to.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.core.util.ByteReader;
import com.priretec.fido.core.util.ByteSlicer;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.tlv.AuthMessage;
import com.priretec.fido.v.u.DataBlock;
import com.priretec.fido.tlv.TlvDecoder;
import com.priretec.fido.util.ObjectsUtil;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.utility.crypto.TlvParser;

import java.util.Arrays;

public class RegisterCmdResp {
    private static final String LOG_TAG = "RegisterCmdResp";

    /**
     * Decoded form of the key block; stays null when parse stops at a non-zero status.
     */
    private AuthMessage key;
    /**
     * Null until set, and validate rejects null; any value other than zero means no key or extra
     * data are parsed or written.
     */
    private Short status;
    /**
     * Optional trailing block; null means it is absent, and then neither encodedLength nor
     * serialize reserves room for it.
     */
    private byte[] extraData;
    /**
     * Raw key-block bytes as sliced by parse, kept beside the decoded key; serialize writes
     * key.serialize() instead, and sameAs does not compare this field.
     */
    private byte[] payload;

    public byte[] getExtraData() {
        return this.extraData;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null arrays as "null", so this does not throw on a partly filled
        // instance.
        return TlvParser.xorDecode("") + this.status + DataBlock.decodeString("") + this.key + TlvParser.xorDecode("") + Arrays.toString(this.extraData) + DataBlock.decodeString("") + Arrays.toString(this.payload) + TlvParser.xorDecode("");
    }

    /**
     * Returns a filled instance or throws TlvException; an IndexOutOfBoundsException from reading
     * past the end of a truncated array is turned into TlvException by the catch below.
     */
    public static RegisterCmdResp parse(byte[] resp) throws TlvException {
        OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
        try {
            RegisterCmdResp parsed = new RegisterCmdResp();
            if (resp == null) {
                OnePassLogger.e(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                throw new TlvException();
            } else if (ByteReader.readUnsignedShort(resp, 0) != 13826) {
                OnePassLogger.e(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                throw new TlvException(DataBlock.decodeString(""));
            } else if (ByteReader.readShort(resp, 2) + 4 != resp.length) {
                OnePassLogger.e(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
                OnePassLogger.d(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
                throw new TlvException(TlvParser.xorDecode(""));
            } else if (ByteReader.readUnsignedShort(resp, 4) != 10248) {
                OnePassLogger.e(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                throw new TlvException(DataBlock.decodeString(""));
            } else {
                // Offset 8 is where the status value starts, after the inner tag at 4 and its
                // length at 6; that length must be exactly 2 for the one short.
                int pos = 8;
                if (ByteReader.readShort(resp, pos - 2) != 2) {
                    OnePassLogger.e(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
                    OnePassLogger.d(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
                    throw new TlvException(TlvParser.xorDecode(""));
                }
                short status = ByteReader.readShortValue(resp, pos);
                parsed.setStatus(Short.valueOf(status));
                // A non-zero status ends parsing with key, payload and extra data left null; bytes
                // after offset 10 are not examined, though the outer length check has already
                // bound the total size.
                if (status != 0) {
                    OnePassLogger.w(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode("") + status);
                    OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                    return parsed;
                }
                pos += 2;
                if (ByteReader.readUnsignedShort(resp, pos) != 10255) {
                    OnePassLogger.e(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                    OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                    throw new TlvException(DataBlock.decodeString(""));
                }
                // Key block layout: tag at 10, length at 12, data from 14.
                short len = ByteReader.readShort(resp, pos + 2);
                pos += 4;
                byte[] keyPayload = ByteSlicer.slice(resp, pos, len);
                parsed.setKey(new TlvDecoder().decode(keyPayload));
                parsed.setPayload(keyPayload);
                // pos now points just past the key data, e.g. 14 + 20 = 34 for a 20-byte key.
                pos += keyPayload.length;
                // Anything left after the key must be one extra-data block with its own tag and
                // 2-byte length.
                if (pos < resp.length) {
                    if (ByteReader.readUnsignedShort(resp, pos) != 10241) {
                        OnePassLogger.e(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
                        OnePassLogger.d(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
                        throw new TlvException(TlvParser.xorDecode(""));
                    }
                    // len is reused for the extra block; pos then moves by that declared length
                    // plus the 4 bytes of tag and length.
                    len = ByteReader.readShort(resp, pos + 2);
                    parsed.setExtraData(ByteReader.readBytes(resp, pos + 4, len));
                    pos += len + 4;
                }
                // Rejects any bytes left after the optional extra block, so at most one such block
                // is accepted.
                if (pos != resp.length) {
                    OnePassLogger.e(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                    OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                    throw new TlvException(DataBlock.decodeString(""));
                }
                OnePassLogger.d(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
                return parsed;
            }
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString("") + e.getMessage());
            OnePassLogger.e(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
            OnePassLogger.d(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
            throw new TlvException(TlvParser.xorDecode(""));
        }
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Adds 10 bytes for the header and status block, then 4 plus the key's encoded length, then 4
     * plus the extra-data length if present; e.g. a 20-byte key and 3 bytes of extra data give 10
     * + 24 + 7 = 41.
     */
    private short encodedLength() throws TlvException {
        OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
        try {
            // Runs first so the status and key dereferences below cannot hit null.
            validate();
        } catch (TlvException e) {
            OnePassLogger.e(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            throw e;
        }
        short len = (short) 10;
        if (this.status.shortValue() != (short) 0) {
            OnePassLogger.w(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode("") + this.status);
            OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            return len;
        }
        len = (short) (len + (((short) 4) + this.key.getEncodedLength()));
        if (this.extraData != null) {
            len = (short) (len + (((short) 4) + ((short) this.extraData.length)));
        }
        OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
        return len;
    }

    /**
     * Returns true or throws, and never returns false; a non-zero status is accepted without a
     * key, matching what parse produces.
     */
    boolean validate() throws TlvException {
        OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
        if (this.status == null) {
            OnePassLogger.e(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            throw new TlvException(DataBlock.decodeString(""));
        } else if (this.status.shortValue() != (short) 0) {
            OnePassLogger.w(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString("") + this.status);
            OnePassLogger.d(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
            return true;
        } else {
            if (this.key == null) {
                OnePassLogger.e(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
                OnePassLogger.d(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
                throw new TlvException(TlvParser.xorDecode(""));
            }
            OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            return true;
        }
    }

    /**
     * Writes the layout parse reads, at the same fixed offsets; validation happens inside
     * encodedLength before anything is written.
     */
    public byte[] serialize() throws TlvException {
        OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
        try {
            short len = encodedLength();
            byte[] result = new byte[len];
            ByteReader.writeUnsignedShort((short) 13826, result, 0);
            // The outer length excludes the 4-byte header, mirroring the check in parse.
            ByteReader.writeShort((short) (len - 4), result, 2);
            ByteReader.writeUnsignedShort((short) 10248, result, 4);
            ByteReader.writeShort((short) 2, result, 6);
            ByteReader.writeShortValue(this.status.shortValue(), result, 8);
            // A non-zero status yields exactly the 10 bytes that encodedLength sized for it.
            if (this.status.shortValue() != (short) 0) {
                OnePassLogger.w(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode("") + this.status);
                OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                return result;
            }
            byte[] keyPayload = this.key.serialize();
            ByteReader.writeUnsignedShort((short) 10255, result, 10);
            ByteReader.writeShort((short) keyPayload.length, result, 12);
            ByteReader.writeBytes(keyPayload, result, 14);
            int pos = 14 + keyPayload.length;
            if (this.extraData != null) {
                ByteReader.writeUnsignedShort((short) 10241, result, pos);
                ByteReader.writeShort((short) this.extraData.length, result, pos + 2);
                ByteReader.writeBytes(this.extraData, result, pos + 4);
                pos += this.extraData.length + 4;
            }
            // The buffer was sized from key.getEncodedLength(), but the bytes written come from
            // key.serialize(); if the two differ, writes either run past the end and are caught
            // below, or stop short and fail here.
            if (pos == len) {
                return result;
            }
            OnePassLogger.e(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            throw new TlvException(DataBlock.decodeString(""));
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString("") + e.getMessage());
            OnePassLogger.e(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
            OnePassLogger.d(LOG_TAG, TlvParser.xorDecode(""), DataBlock.decodeString(""));
            throw new TlvException(TlvParser.xorDecode(""));
        }
    }

    /**
     * Compares status, key and extra data only; payload is not compared. Two null keys count as
     * equal, and a null argument gives false.
     */
    public boolean sameAs(RegisterCmdResp otherResp) {
        OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
        if (otherResp == null) {
            OnePassLogger.w(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            return false;
        } else if (!ObjectsUtil.equalsShort(this.status, otherResp.getStatus())) {
            OnePassLogger.w(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode("") + this.status);
            OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            return false;
        } else if (this.key == null) {
            if (otherResp.getKey() != null) {
                OnePassLogger.w(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
                return false;
            }
        } else if (!this.key.isSameAs(otherResp.getKey())) {
            OnePassLogger.w(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            return false;
        }
        // Reached only when status and key already match.
        if (ObjectsUtil.equalsBytes(this.extraData, otherResp.getExtraData())) {
            OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
            return true;
        }
        OnePassLogger.w(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
        OnePassLogger.d(LOG_TAG, DataBlock.decodeString(""), TlvParser.xorDecode(""));
        return false;
    }

    public AuthMessage getKey() {
        return this.key;
    }

    public Short getStatus() {
        return this.status;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public void setKey(AuthMessage key) {
        this.key = key;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    // XORs characters from the end with alternating key characters
    public static String decryptString(String input) {
        // Walks from the last index down in steps of two: index i uses key[1] and i-1 uses key[0];
        // e.g. for length 5, indices 4, 2 and 0 use key[1], while 3 and 1 use key[0].
        char[] key = new char[]{'c', '#'};
        int keyLength = key.length;
        // A null input throws NullPointerException here; an empty input returns an empty string
        // because the loop never runs.
        char[] output = new char[input.length()];
        for (int i = output.length - 1; i >= 0; i -= keyLength) {
            int j = i - 1;
            output[i] = (char) (input.charAt(i) ^ key[1]);
            // Happens only for odd lengths, when index 0 has no partner before it.
            if (j < 0) {
                break;
            }
            output[j] = (char) (input.charAt(j) ^ key[0]);
        }
        return new String(output);
    }

    /**
     * Gives the same result as decryptString; applying it twice returns the input, since each
     * position is always XORed with the same key character.
     */
    public static String decode(String s) {
        return decryptString(s);
    }
}
