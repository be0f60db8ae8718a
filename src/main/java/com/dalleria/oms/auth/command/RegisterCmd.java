/*
 * Converts a registration command between an object and a tag-length-value byte layout in which
 * each element is a 2-byte tag, a 2-byte length and the value. parse walks the array with a
 * running offset through this order: header, type, optional extra, payload, handle, kind, nonce
 * and optional trailer. The data must end exactly where the last element ends. serialize writes
 * the same order into a buffer sized by totalLength, which first calls validate, so required
 * fields and the kind value are checked before any byte is written. In both directions a read or
 * write past an array bound is rethrown as TlvException.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.core.util.ByteReader;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.utility.crypto.BigIntMath;
import com.dalleria.oms.auth.utility.crypto.TlvParser;

import java.util.Arrays;

public class RegisterCmd {
    private static final String TAG = "RegisterCmd";
    private byte[] payload;
    private byte[] nonce;
    private byte[] handle;

    /**
     * Type and kind are boxed so that null can mean "not set", which validate rejects; serialize
     * later unboxes type into a single byte.
     */
    private Byte type;
    /**
     * Optional: null means no trailer element is written, and parse sets it to null when the data
     * ends right after the nonce.
     */
    private byte[] trailer;
    /**
     * Optional element that, when present, sits between the type element and the payload element.
     */
    private byte[] extra;
    /**
     * validate accepts only 15879 or 15880 here, but parse stores whatever short it reads without
     * that check.
     */
    private Short kind;

    /**
     * TLV 데이터에서 RegisterCmd 를 파싱한다.
     * @param data TLV 데이터
     * @return {@link RegisterCmd} 인스턴스
     * @throws TlvException 데이터가 유효하지 않을 경우
     */
    public static RegisterCmd parse(byte[] data) throws TlvException {
        OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
        // Any read past the end of data, such as a declared length longer than the remaining bytes
        // or the direct array access for the type byte, surfaces as IndexOutOfBoundsException and
        // is turned into TlvException in the catch below.
        try {
            // Running offset into data; each element advances it by 4 for tag and length plus the
            // value length.
            int pIndex = 0;

            RegisterCmd cmd = new RegisterCmd();
            // A null array is rejected before any read is attempted.
            if (data == null) {
                OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                throw new TlvException();
            }
            // Parse header
            // Tag
            if (ByteReader.readShort(data, pIndex) != 13314)
            {
                OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                throw new TlvException(TlvParser.decode(""));
            }

            // Length
            if (ByteReader.readUnsignedShort(data, pIndex + 2) + 4 != data.length) {
                OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                throw new TlvException(BigIntMath.decode(""));
            }
            // The header length counts every byte after the header's own 4 bytes, so a 30-byte
            // array must declare 26. Only after that check does the offset skip the header tag and
            // length.
            pIndex += 4;

            // Parse type
            // Tag
            if (ByteReader.readShort(data, pIndex) !=
                    10253) {
                OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                throw new TlvException(TlvParser.decode(""));
            }
            // Length
            int versionLen = ByteReader.readShort(data, pIndex + 2);
            // The type value must be exactly one byte long. With the 4-byte header and the 4-byte
            // type tag and length, that byte is always at offset 8.
            if (versionLen != 1) {
                OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                throw new TlvException(BigIntMath.decode(""));
            }
            pIndex += 4;
            // Value
            cmd.setType(data[pIndex]);
            // Moves past the single type byte, leaving the offset at 9 where the next tag starts.
            pIndex += versionLen;


            // Parse extra (optional)
            // Tag
            int tag = ByteReader.readShort(data, pIndex);
            // The extra element is detected by peeking at the tag. When it is absent, the same tag
            // value is reused for the payload check below instead of being read again.
            if (tag == 10244) {
                pIndex += 2;
                // Length
                int extraLen = ByteReader.readShort(data, pIndex);
                pIndex += 2;
                // Value
                cmd.setExtra(ByteReader.readBytes(data, pIndex, extraLen));
                pIndex += extraLen;

                // Re-reads the tag after the extra value so the payload check sees the element
                // that follows extra.
                tag = ByteReader.readShort(data, pIndex);
            }

            // Parse payload
            if (tag != 11786) {
                OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                throw new TlvException(TlvParser.decode(""));
            }
            // Skips the payload tag now that it has matched; the length is read separately next.
            pIndex += 2;

            // Length
            int payloadLen = ByteReader.readShort(data, pIndex);
            pIndex += 2;
            // Value
            cmd.setPayload(ByteReader.readBytes(data, pIndex, payloadLen));
            // Payload bytes are taken as-is; no minimum or maximum length is enforced here.
            pIndex += payloadLen;


            // Parse handle
            tag = ByteReader.readShort(data, pIndex);
            if (tag != 10246) {
                OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                throw new TlvException(BigIntMath.decode(""));
            }
            pIndex += 2;

            // Length
            int handleLen = ByteReader.readShort(data, pIndex);
            pIndex += 2;
            // Value
            cmd.setHandle(ByteReader.readBytes(data, pIndex, handleLen));
            // Handle is required: a different tag at this offset fails the parse.
            pIndex += handleLen;


            // Parse kind
            tag = ByteReader.readShort(data, pIndex);
            if (tag != 10247) {
                OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                throw new TlvException(TlvParser.decode(""));
            }
            pIndex += 2;

            // Length
            int kindLen = ByteReader.readShort(data, pIndex);
            pIndex += 2;
            // Value
            cmd.setKind(ByteReader.readShortAt(data, pIndex));
            // The kind value is read as a 2-byte short, but the offset moves on by the declared
            // length, so the next tag is found wherever that length points.
            pIndex += kindLen;


            // Parse nonce
            tag = ByteReader.readShort(data, pIndex);
            if (tag != 10245) {
                OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                throw new TlvException(BigIntMath.decode(""));
            }
            pIndex += 2;

            // Length
            int nonceLen = ByteReader.readShort(data, pIndex);
            pIndex += 2;
            // Value
            cmd.setNonce(ByteReader.readBytes(data, pIndex, nonceLen));
            pIndex += nonceLen;

            // Ending exactly after the nonce means there is no trailer, and the field is
            // explicitly cleared so an earlier value cannot remain.
            if (pIndex == data.length) {
                OnePassLogger.w(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                cmd.setTrailer(null);
            } else {
                // Parse trailer (optional)
                tag = ByteReader.readShort(data, pIndex);
                if (tag != 10243) {
                    OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                    OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
                    throw new TlvException(TlvParser.decode(""));
                }
                pIndex += 2;

                // Length
                int trailerLen = ByteReader.readShort(data, pIndex);
                pIndex += 2;
                // Value
                cmd.setTrailer(ByteReader.readBytes(data, pIndex, trailerLen));
                pIndex += trailerLen;

                // After the trailer the offset must land on the last byte boundary. For example,
                // with the nonce ending at 34 and a 2-byte trailer, 34 + 4 + 2 = 40 must equal
                // data.length, and any extra bytes are rejected.
                if (pIndex != data.length) {
                    OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                    OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                    throw new TlvException(BigIntMath.decode(""));
                }
            }

            OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            return cmd;
        } catch (IndexOutOfBoundsException ex) {
            OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode("") + ex.getMessage());
            OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            throw new TlvException(TlvParser.decode(""));
        }
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] getHandle() {
        return handle;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * RegisterCmd 구조를 직렬화 한다.
     * @return 직렬화 된 데이터
     * @throws TlvException 규격에 유효하지 않은 구조일 경우
     */
    public byte[] serialize() throws TlvException {
        OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
        try {
            int pIndex = 0;
            // totalLength runs validate first, so a missing required field or an unsupported kind
            // throws before the buffer is allocated.
            short totalLength = totalLength();

            // The buffer is sized exactly. Every write below must fill it completely, which the
            // final offset check confirms.
            byte[] data = new byte[totalLength];
            //Header
            ByteReader.writeTag((short) 13314, data, pIndex);
            pIndex += 2;
            // As in parse, the header length excludes the header's own 4 bytes.
            ByteReader.writeLength((short) (totalLength - 4), data, pIndex);
            pIndex += 2;

            ByteReader.writeTag((short) 10253, data, pIndex);
            pIndex += 2;
            ByteReader.writeLength((short) 1, data, pIndex);
            pIndex += 2;

            // Safe to unbox only because validate, reached through totalLength, already rejected a
            // null type.
            data[pIndex] = type;
            pIndex += 1;

            //Optional extra
            if (extra != null) {
                // Extra is written only when set, mirroring the optional read in parse.
                ByteReader.writeTag((short) 10244, data, pIndex);
                pIndex += 2;
                ByteReader.writeLength((short) extra.length, data, pIndex);
                pIndex += 2;
                ByteReader.writeBytes(extra, data, pIndex);
                pIndex += extra.length;
            }

            //Tag
            ByteReader.writeTag((short) 11786, data, pIndex);
            pIndex += 2;
            //Length
            ByteReader.writeLength((short) payload.length, data, pIndex);
            pIndex += 2;
            //Value
            ByteReader.writeBytes(payload, data, pIndex);
            pIndex += payload.length;

            //HANDLE
            ByteReader.writeTag((short) 10246, data, pIndex);
            pIndex += 2;
            ByteReader.writeLength((short) handle.length, data, pIndex);
            pIndex += 2;
            ByteReader.writeBytes(handle, data, pIndex);
            pIndex += handle.length;

            //KIND
            ByteReader.writeTag((short) 10247, data, pIndex);
            pIndex += 2;
            // Kind is always written with a length of 2, matching the 2-byte value written next.
            ByteReader.writeLength((short) 2, data, pIndex);
            pIndex += 2;
            ByteReader.writeShortValue(kind, data, pIndex);
            pIndex += 2;

            //NONCE
            ByteReader.writeTag((short) 10245, data, pIndex);
            pIndex += 2;
            ByteReader.writeLength((short) nonce.length, data, pIndex);
            pIndex += 2;
            ByteReader.writeBytes(nonce, data, pIndex);
            pIndex += nonce.length;

            // A null trailer produces no element at all, so parse will see the data end right
            // after the nonce.
            if (trailer != null) {
                ByteReader.writeTag((short) 10243, data, pIndex);
                pIndex += 2;
                ByteReader.writeLength((short) (trailer.length), data, pIndex);
                pIndex += 2;
                ByteReader.writeBytes(trailer, data, pIndex);
                pIndex += trailer.length;
            }

            // Catches any disagreement between the size computed by totalLength and the bytes
            // actually written.
            if (pIndex != totalLength) {
                OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
                throw new TlvException(BigIntMath.decode(""));
            }

            OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            return data;
        } catch (IndexOutOfBoundsException ex) {
            OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode("") + ex.getMessage());
            OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            throw new TlvException(TlvParser.decode(""));
        }
    }

    public byte[] getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        // Null arrays print as "null" through Arrays.toString, and a null type or kind prints as
        // "null" through string concatenation.
        return TlvParser.decode("")
                + type + BigIntMath.decode("")
                + Arrays.toString(payload) + TlvParser.decode("")
                + Arrays.toString(nonce) + BigIntMath.decode("") + Arrays.toString(handle) + TlvParser.decode("")
                + Arrays.toString(trailer) + BigIntMath.decode("") + Arrays.toString(extra) + TlvParser.decode("")
                + kind + BigIntMath.decode("");
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public void setHandle(byte[] handle) {
        this.handle = handle;
    }

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    /**
     * 설정된 필드 데이터 길이와 일부 헤더 크기의 합을 반환한다.
     * @return 필드 길이의 합
     */
    public short payloadLength() {
        OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));

        // Adds 2 per value for payload, nonce and handle, and 4 for trailer and extra, and leaves
        // out type and kind. For example, payload 10, nonce 8 and handle 4 with no optional fields
        // gives 12 + 10 + 6 = 28. The int sum is cast to short, so totals above 32767 wrap to a
        // negative value.
        int dataLength = 0;
        if (payload != null)
            dataLength += payload.length + 2;
        if (nonce != null)
            dataLength += nonce.length + 2;
        if (handle != null)
            dataLength += handle.length + 2;
        if (trailer != null)
            dataLength += trailer.length + 4;
        if (extra != null)
            dataLength += extra.length + 4;

        OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
        return (short) dataLength;
    }

    public void setTrailer(byte[] trailer) {
        this.trailer = trailer;
    }

    /**
     * 직렬화 된 데이터의 전체 길이를 반환한다.
     * @return 직렬화 후의 총 길이
     */
    short totalLength() throws TlvException {
        OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));

        try {
            // Validation failures are logged and rethrown unchanged, so serialize receives the
            // original TlvException.
            validate();
        } catch (TlvException ex) {
            OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode("") + ex.getMessage());
            OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
            throw ex;
        }

        // Header Tag: 2bytes, Header Length: 2bytes
        short totalLength = 0;
        // Each compound addition narrows back to short. For example, payload 10, handle 4 and
        // nonce 8 with no optional fields gives 4 + 5 + 14 + 8 + 6 + 12 = 49.
        totalLength += 2 + 2;

        // Type Tag: 2bytes, Type Length: 2bytes, Type: 1byte
        totalLength += 2 + 2 + 1;


        // Optional extra adds 4 bytes of tag and length plus its value, the same rule used for the
        // trailer below.
        if (extra != null) {
            totalLength += 4 + extra.length;
        }

        // Payload Tag: 2bytes, Payload Length: 2bytes
        totalLength += 2 + 2 + payload.length;

        // Handle Tag: 2bytes, Handle Length: 2bytes
        totalLength += 2 + 2 + handle.length;

        // Kind Tag: 2bytes, Kind Length: 2bytes, Kind: 2bytes
        totalLength += 2 + 2 + 2;

        // Nonce Tag: 2bytes, Nonce Length: 2bytes
        totalLength += 2 + 2 + nonce.length;

        if (trailer != null) {
            totalLength += 4 + trailer.length;
        }

        OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));

        return totalLength;
    }

    /**
     * 등록 명령 객체가 유효한지 검사한다.
     * @return 데이터의 유효여부
     * @throws TlvException 필드가 없거나 kind 값이 유효하지 않을 경우 던진다.
     */
    boolean validate() throws TlvException {
        OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));

        // Checks run in a fixed order: type, payload, handle, kind present, kind value, nonce. The
        // first failure throws, so at most one problem is reported. Extra and trailer may be null.
        // The method never returns false; it either returns true or throws.
        if (type == null) {
            OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode(""));
            OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
            throw new TlvException(BigIntMath.decode(""));
        } else if (payload == null) {
            OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            throw new TlvException(TlvParser.decode(""));
        } else if (handle == null) {
            OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode(""));
            OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
            throw new TlvException(BigIntMath.decode(""));
        } else if (kind == null) {
            OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            throw new TlvException(TlvParser.decode(""));
        } else if (kind != 15879 && kind != 15880) {
            OnePassLogger.e(TAG, BigIntMath.decode(""), TlvParser.decode(""));
            OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
            throw new TlvException(BigIntMath.decode(""));
        } else if (nonce == null) {
            OnePassLogger.e(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            OnePassLogger.d(TAG, TlvParser.decode(""), BigIntMath.decode(""));
            throw new TlvException(TlvParser.decode(""));
        }

        OnePassLogger.d(TAG, BigIntMath.decode(""), TlvParser.decode(""));
        return true;
    }

    public Short getKind() {
        return kind;
    }

    public Byte getType() {
        return type;
    }

    public byte[] getTrailer() {
        return trailer;
    }

    public void setKind(Short kind) {
        this.kind = kind;
    }

    public void setType(Byte type) {
        this.type = type;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
