/*
 * Parses and builds the Get Info command response: an outer 0x3601 tag and 2-byte length wrap a
 * result code and, only when that code is 0, a one-byte flag followed by zero or more 0x3811 item
 * records handled by TlvMessage. parse walks a byte array with a running index, checking each tag
 * and length in turn and filling a new instance through the setters. toBytes goes the other way:
 * computeLength, which first runs validate, sizes the output array, and the fields are then
 * written in the same order parse reads them. The three fields are the only state and are shared
 * by all of these methods, so they must be set before validate, computeLength or toBytes are
 * called.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.error.ProtocolException2;
import com.priretec.fido.core.util.ByteBufferUtil;
import com.priretec.fido.core.util.ByteSlicer;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.asm.store.StringStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetInfoCmdResp {

    private static final String TAG = "GetInfoCmdResp";

    /**
     * Stays null when the result code is nonzero, because parse returns before reaching the flag.
     */
    private Byte flag;
    /**
     * Null when the response has no item section after the flag, or when the result code is
     * nonzero.
     */
    private TlvMessage[] items;
    /**
     * Boxed so an unset value can be told apart; validate rejects null.
     */
    private Short resultCode;

    public GetInfoCmdResp(){
    }

    /**
     * Parse byte array to construct a GetInfoCmdResp
     *
     * @param bytes the byte array to parse
     * @return the GetInfoCmdResp instance being constructed
     * @throws ProtocolException2 if bytes is an invalid representation
     */
    public static GetInfoCmdResp parse(byte[] bytes) throws ProtocolException2 {
        OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
        try {
            GetInfoCmdResp resp = new GetInfoCmdResp();
            // idx always points at the next unread byte; each idx += 2 inside a read call steps
            // past the field just checked before reading the next one.
            int idx = 0;

            // A null array is rejected before any read.
            if(bytes == null){
                OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                throw new ProtocolException2();
            }

            // 0x3601	Get Info 커맨드 응답.
            if (ByteBufferUtil.readUnsignedShort(bytes, idx) != 13825) {
                OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                throw new ProtocolException2(StringStore.decode(""));
            }

            // length
            int len = ByteBufferUtil.readLength(bytes, idx += 2);
            // The declared length counts every byte after the 4-byte outer tag and length.
            // Example: a failure response holding only the result code is 4 + 4 + 2 = 10 bytes, so
            // len must be 6; a success response with a flag and no items is 15 bytes, so len must
            // be 11.
            if(len+4 != bytes.length){
                OnePassLogger.e(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                throw new ProtocolException2(LockStatusContext.decodeString(""));
            }

            // 0x2808	결과 코드 태그.
            if (ByteBufferUtil.readUnsignedShort(bytes, idx += 2) != 10248) {
                OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                throw new ProtocolException2(StringStore.decode(""));
            }

            // result code length
            if (ByteBufferUtil.readLength(bytes, idx += 2) != 2) {
                OnePassLogger.e(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                throw new ProtocolException2(LockStatusContext.decodeString(""));
            }

            // 결과 코드.
            resp.setResultCode(ByteBufferUtil.readShort(bytes, idx += 2));
            // A nonzero result code ends parsing: flag and items stay null and any bytes after the
            // result code are not read.
            if (resp.getResultCode() != 0) {
                OnePassLogger.w(TAG, StringStore.decode(""), LockStatusContext.decodeString("") + resp.getResultCode());
                OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                return resp;
            }

            // 0x280E	flag 태그.
            if (ByteBufferUtil.readUnsignedShort(bytes, idx += 2) != 10254) {
                OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                throw new ProtocolException2(StringStore.decode(""));
            }

            // flag length
            if (ByteBufferUtil.readUnsignedShort(bytes, idx += 2) != 1) {
                OnePassLogger.e(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                throw new ProtocolException2(LockStatusContext.decodeString(""));
            }
            // idx += 2 skips the flag length field; the value byte is stored without checking that
            // it is 1, which only validate checks.
            resp.setFlag(bytes[idx += 2]);
            idx++;

            // Ending right after the flag is a complete response with no items, so items stays
            // null.
            if(idx == bytes.length){
                OnePassLogger.i(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                return resp;
            }

            // 0x3811	항목의 배열. (1개 이상)
            if (ByteBufferUtil.readUnsignedShort(bytes, idx) != 14353) {
                OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                throw new ProtocolException2(StringStore.decode(""));
            }

            List<TlvMessage> list = new ArrayList<>();
            do {
                // TLV 구조에서 L 을 참조하여 필요한 부분만 추출
                int tlvLength = ByteBufferUtil.readUnsignedShort(bytes, idx+2) + 4;
                TlvMessage tlv = TlvMessage.parse(ByteSlicer.slice(bytes, idx, tlvLength));
                list.add(tlv);

                idx += tlvLength;
            } while (idx != bytes.length && ByteBufferUtil.readUnsignedShort(bytes, idx) == 14353);
            resp.setItems(list.toArray(new TlvMessage[0]));

            // Stopping on any other tag leaves bytes unread, which is rejected, so only item
            // records may follow the flag.
            if (idx != bytes.length) {
                OnePassLogger.e(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                throw new ProtocolException2(LockStatusContext.decodeString(""));
            }

            OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
            return resp;
        } catch (IndexOutOfBoundsException ex) {
            OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString("") + ex.getMessage());
            OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
            throw new ProtocolException2(StringStore.decode(""));
        }
    }

    @Override
    public String toString() {
        // String concatenation prints unset fields as null.
        return LockStatusContext.decodeString("") + resultCode
                + StringStore.decode("") + flag
                + LockStatusContext.decodeString("") + Arrays.toString(items)
                + StringStore.decode("");
    }

    /**
     * Returns the exact encoded size, mirroring the layout toBytes writes; validate runs first, so
     * a null result code, or a flag other than 1 with result code 0, fails before any counting.
     */
    private short computeLength() throws ProtocolException2 {
        OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
        try {
            validate();
        } catch (ProtocolException2 ex) {
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""), StringStore.decode("") + ex.getMessage());
            OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
            throw ex;
        }

        // 0x3601 Get Info 커맨드 응답. (tag + len)
        short len = 4;

        // 0x2808 (tag + len)
        len += 2 + 2;

        // resultcode
        len += Short.BYTES;

        // Same cut-off as parse and toBytes: a nonzero result code gives 10 bytes in total.
        if (resultCode != 0) {
            OnePassLogger.w(TAG, LockStatusContext.decodeString(""), StringStore.decode("") + resultCode);
            OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
            return len;
        }

        // 0x280E flag (tag + len) + value
        len += 2 + 2 + Byte.BYTES;

        // With no items a success response is 15 bytes.
        if (items == null) {
            OnePassLogger.w(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
            OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
            return len;
        }

        // TlvMessage 배열 길이
        for (int i = 0; i < items.length; i++) {
            // Each item adds its own computeLength, which has to equal the size of that item's
            // encode() output or the final length check in toBytes fails.
            len += items[i].computeLength();
        }

        OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
        return len;
    }

    /**
     * Validate the object
     *
     * @return true if it is a valid instance of the class
     * @throws ProtocolException2 if it is not a valid instance.
     */
    boolean validate() throws ProtocolException2 {
        OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));

        // 결과 코드.
        if (resultCode == null) {
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
            OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
            throw new ProtocolException2(LockStatusContext.decodeString(""));
        }

        // A nonzero result code is valid on its own; flag and items are not checked because they
        // are never encoded in that case.
        if (resultCode != 0) {
            OnePassLogger.w(TAG, StringStore.decode(""), LockStatusContext.decodeString("") + resultCode);
            OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
            return true;
        }

        // flag must be 1
        if(flag != 1){
            OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
            throw new ProtocolException2(StringStore.decode(""));
        }

        // 항목의 배열.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) {
                    OnePassLogger.e(TAG, LockStatusContext.decodeString(""), i + StringStore.decode(""));
                    OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                    throw new ProtocolException2(i + LockStatusContext.decodeString(""));
                }
                try {
                    items[i].validate();
                } catch (ProtocolException2 ex) {
                    OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString("") + ex.getMessage());
                    OnePassLogger.e(TAG, StringStore.decode(""), i + LockStatusContext.decodeString(""));
                    OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
                    throw new ProtocolException2(i + StringStore.decode("") + ex.getMessage());
                }
            }
        }

        OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
        return true;
    }

    /**
     * Get the byte array representing the object
     *
     * @return the byte array representing the object
     * @throws ProtocolException2 if the object could not be serialized.
     */
    public byte[] toBytes() throws ProtocolException2 {
        OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));

        try {
            // computeLength validates the fields and sizes the array exactly; each write below
            // advances idx by its field width.
            short length = computeLength();
            byte[] bytes = new byte[length];
            int idx = 0;

            // 0x3601	Get Info 커맨드 응답.
            ByteBufferUtil.writeShort((short) 13825, bytes, idx);
            idx += 2;

            // length (tag + len + value) - (tag + len)
            ByteBufferUtil.writeUnsignedShort((short)(length - 4), bytes, idx);
            idx += 2;

            // 0x2808	결과 코드 태그.
            ByteBufferUtil.writeShort((short) 10248, bytes, idx);
            idx += 2;

            // length
            ByteBufferUtil.writeUnsignedShort((short)2, bytes, idx);
            idx += 2;

            // 결과 코드.
            ByteBufferUtil.writeSignedShort(resultCode, bytes, idx);
            idx += Short.BYTES;

            // Stops after the result code, matching the 10-byte size computeLength returned for
            // this case.
            if (resultCode != 0) {
                OnePassLogger.w(TAG, LockStatusContext.decodeString(""), StringStore.decode("") + resultCode);
                OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                return bytes;
            }

            // 0x280E	flag 태그.
            ByteBufferUtil.writeShort((short) 10254, bytes, idx);
            idx += 2;

            // length
            ByteBufferUtil.writeUnsignedShort((short)1, bytes, idx);
            idx += 2;

            // flag value
            bytes[idx] = flag;
            idx++;

            // When items is null or empty, computeLength counted nothing past the flag, so idx
            // already equals length and the item loop, which dereferences items, is skipped.
            if(idx == length){
                OnePassLogger.i(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                return bytes;
            }

            // TlvMessage 배열
            for (int i = 0; i < items.length; i++) {
                // encode() output is copied as-is; for parse to read the result back, each item's
                // bytes must start with the 0x3811 tag and its own length field.
                byte[] tmp = items[i].encode();
                ByteBufferUtil.writeBytes(tmp, bytes, idx);
                idx += tmp.length;
            }

            // idx must land exactly on length; a shortfall means the items' encode() sizes and
            // computeLength() values disagree.
            if (idx != length) {
                OnePassLogger.e(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                OnePassLogger.d(TAG, LockStatusContext.decodeString(""), StringStore.decode(""));
                throw new ProtocolException2(LockStatusContext.decodeString(""));
            }

            OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
            return bytes;

        } catch (IndexOutOfBoundsException ex) {
            OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString("") + ex.getMessage());
            OnePassLogger.e(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, StringStore.decode(""), LockStatusContext.decodeString(""));
            throw new ProtocolException2(StringStore.decode(""));
        }
    }

    // Getters
    public Byte getFlag() {
        return flag;
    }

    public TlvMessage[] getItems() {
        return items;
    }

    public Short getResultCode() {
        return resultCode;
    }

    // Setters
    public void setFlag(Byte flag) {
        this.flag = flag;
    }

    public void setItems(TlvMessage[] items) {
        // The array is kept by reference as passed, so later changes to its entries affect
        // validate, computeLength and toBytes.
        this.items = items;
    }

    /**
     * Setting a nonzero result code makes validate, computeLength and toBytes ignore flag and
     * items.
     */
    public void setResultCode(Short resultCode) {
        this.resultCode = resultCode;
    }
}
