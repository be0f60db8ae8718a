/*
 * Holds the fields of one signed record and encodes them as nested tag-length-value elements.
 * serializeBody lays out the fields under outer tag 0x3E04, and serialize wraps that body and a
 * signature element under outer tag 0x3E02. Both methods size their buffer through baseLength,
 * which runs validateFields first, and both end by checking that the write position reached the
 * buffer end. matchesFields compares two instances through the same getters the setters fill, and
 * decodeString is a static helper that no instance method here calls.
 */
package com.priretec.fido.v.u;

import com.priretec.fido.util.ObjectsUtil;
import com.priretec.fido.sw.asm.api.ASMAccessDlgSDKHelper;
import com.priretec.fido.core.util.ByteBufferUtil;
import com.priretec.fido.error.TlvException;
import com.dalleria.oms.auth.storage2.StringDecoder;

import java.util.Arrays;

// TLV 구조 관련 클래스 정의

public class DataBlock {
    private byte[] appId;
    private byte[] deviceInfo;
    private byte[] signature;
    /**
     * opCode, version and resultCode are packed into one 5-byte value: two bytes of opCode, one of
     * version, then two of resultCode.
     */
    private Short opCode;
    private Byte version;
    /**
     * validateFields rejects a null clientId or one whose length is not exactly 9.
     */
    private byte[] clientId;
    private byte[] keyHandle;
    /**
     * Not validated, serialized or compared by matchesFields; apart from its accessors, only
     * toString reads it.
     */
    private byte[] authData;
    /**
     * May be null: version 1 requires it to be absent and version 2 requires it to be present. A
     * null value is still written as an element of length 0.
     */
    private byte[] extraData;
    /**
     * Serialized as a 4-byte int element.
     */
    private Integer counter;
    private Short resultCode;

    public byte[] getAuthData() {
        return authData;
    }

    public byte[] getAppId() {
        return appId;
    }

    /**
     * Equals the length of the array serialize returns: headerLength covers everything after the
     * outer tag and length, and adding 4 covers those. It validates fields and needs a signature,
     * so it throws TlvException in the same cases serialize does.
     */
    public short encodedLength() throws TlvException {
        return (short) (headerLength() + 0x04);
    }

    public byte[] getClientId() {
        return clientId;
    }

    public void setAuthData(byte[] authData) {
        this.authData = authData;
    }

    public void setAppId(byte[] appId) {
        this.appId = appId;
    }

    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }

    public void setDeviceInfo(byte[] deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getExtraData() {
        return extraData;
    }

    public Short getResultCode() {
        return resultCode;
    }

    public void setClientId(byte[] clientId) {
        this.clientId = clientId;
    }

    public Integer getCounter() {
        return counter;
    }

    /**
     * Unboxes the Byte field, so calling this before setVersion throws NullPointerException.
     */
    public byte getVersion() {
        return version;
    }

    public Short getOpCode() {
        return opCode;
    }

    public void setResultCode(Short resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Produces the 0x3E04 element: outer tag and length, then elements for clientId, the packed
     * opCode/version/resultCode, keyHandle, appId, extraData, deviceInfo and counter in that fixed
     * order. The offsets assume each tag and each length takes two bytes.
     */
    public byte[] serializeBody() throws TlvException {
        short baseLen = baseLength();
        // baseLen counts only the nested elements, so the four bytes of the outer tag and length
        // are added on top.
        int total = baseLen + 0x04;
        byte[] buf = new byte[total];

        ByteBufferUtil.writeTag((short) 0x3E04, buf, 0);
        ByteBufferUtil.writeLength(baseLen, buf, 2);

        // clientId
        ByteBufferUtil.writeTag((short) 0x2E0B, buf, 4);
        ByteBufferUtil.writeLength((short) clientId.length, buf, 6);
        ByteBufferUtil.writeBytes(clientId, buf, 8);
        int clientIdLen = clientId.length;

        // opCode + version + resultCode
        ByteBufferUtil.writeTag((short) 0x2E0E, buf, clientIdLen + 8);
        ByteBufferUtil.writeLength((short) 0x05, buf, clientIdLen + 10);
        ByteBufferUtil.writeShort(opCode.shortValue(), buf, clientIdLen + 12);
        buf[clientIdLen + 14] = version;
        short resultValue = resultCode;
        // The packed element starts where clientId's element ends, at clientIdLen + 8; its 4
        // header bytes plus 5 value bytes put idx at clientIdLen + 17. Every write before this
        // point is addressed relative to clientIdLen.
        int idx = clientIdLen + 17;
        ByteBufferUtil.writeShort(resultValue, buf, clientIdLen + 15);

        // keyHandle
        ByteBufferUtil.writeTag((short) 0x2E0F, buf, idx);
        ByteBufferUtil.writeLength((short) keyHandle.length, buf, clientIdLen + 19);
        ByteBufferUtil.writeBytes(keyHandle, buf, clientIdLen + 21);
        idx += keyHandle.length + 0x04;

        // appId
        ByteBufferUtil.writeTag((short) 0x2E0A, buf, idx);
        ByteBufferUtil.writeLength((short) appId.length, buf, idx + 2);
        ByteBufferUtil.writeBytes(appId, buf, idx + 4);
        idx += appId.length + 0x04;

        // extraData
        ByteBufferUtil.writeTag((short) 0x2E10, buf, idx);
        // A null extraData still gets a tag and a zero length, and the next if then advances idx
        // by only 4.
        if (extraData == null) {
            ByteBufferUtil.writeLength((short) 0, buf, idx + 2);
        } else {
            ByteBufferUtil.writeLength((short) extraData.length, buf, idx + 2);
            ByteBufferUtil.writeBytes(extraData, buf, idx + 4);
        }
        if (extraData == null) {
            idx += 0x04;
        } else {
            idx += extraData.length + 0x04;
        }

        // deviceInfo
        ByteBufferUtil.writeTag((short) 0x2E09, buf, idx);
        ByteBufferUtil.writeLength((short) deviceInfo.length, buf, idx + 2);
        ByteBufferUtil.writeBytes(deviceInfo, buf, idx + 4);
        idx += deviceInfo.length + 0x04;

        // counter
        ByteBufferUtil.writeTag((short) 0x2E0D, buf, idx);
        ByteBufferUtil.writeLength((short) 0x04, buf, idx + 2);
        ByteBufferUtil.writeInt(counter.intValue(), buf, idx + 4);

        // Example with a 9-byte clientId, 32-byte keyHandle, 10-byte appId, no extraData and
        // 4-byte deviceInfo: baseLen is 92 and total is 96. idx runs 26, 62, 76, 80, 88, and 88
        // plus the 8-byte counter element equals 96, so the check passes.
        if (idx + 8 != total) {
            throw new TlvException(StringDecoder.decode(""));
        }
        return buf;
    }

    /**
     * Builds the 0x3E02 element: the serializeBody output placed whole at offset 4, followed by a
     * 0x2E06 signature element. headerLength runs first, so a missing signature or invalid field
     * throws before anything is written.
     */
    public byte[] serialize() throws TlvException {
        short headerLen = headerLength();
        int total = headerLen + 0x04;
        byte[] buf = new byte[total];

        ByteBufferUtil.writeTag((short) 0x3E02, buf, 0);
        ByteBufferUtil.writeLength(headerLen, buf, 2);

        // serializeBody recomputes baseLength and validates again; its output is baseLen + 4 long,
        // matching the space headerLength reserved.
        byte[] body = serializeBody();
        ByteBufferUtil.writeBytes(body, buf, 4);
        int bodyLen = body.length;
        int idx = 0x04 + bodyLen;

        // signature
        ByteBufferUtil.writeTag((short) 0x2E06, buf, idx);
        // bodyLen + 6 and bodyLen + 8 equal idx + 2 and idx + 4, since idx is bodyLen + 4.
        ByteBufferUtil.writeLength((short) signature.length, buf, bodyLen + 6);
        ByteBufferUtil.writeBytes(signature, buf, bodyLen + 8);

        // Continuing the example with a 64-byte signature: headerLen is 4 + 92 + 4 + 64 = 164 and
        // total is 168. The body is 96 bytes, so idx is 100, and 100 + 68 equals 168.
        if (idx + (signature.length + 0x04) != total) {
            throw new TlvException(ASMAccessDlgSDKHelper.decode(""));
        }
        return buf;
    }

    /**
     * Compares every field except authData, one at a time, and returns at the first difference.
     * The other block's version is read from its field directly, which avoids the unboxing
     * getVersion does.
     */
    public boolean matchesFields(DataBlock other) {
        if (other == null) {
            return false;
        }
        if (!ObjectsUtil.equalsBytes(clientId, other.getClientId())) {
            return false;
        }
        if (!ObjectsUtil.equalsByte(version, other.version)) {
            return false;
        }
        if (!ObjectsUtil.equalsShort(opCode, other.getOpCode())) {
            return false;
        }
        if (!ObjectsUtil.equalsBytes(keyHandle, other.getKeyHandle())) {
            return false;
        }
        if (!ObjectsUtil.equalsBytes(appId, other.getAppId())) {
            return false;
        }
        if (!ObjectsUtil.equalsBytes(deviceInfo, other.getDeviceInfo())) {
            return false;
        }
        if (!ObjectsUtil.equalsBytes(signature, other.getSignature())) {
            return false;
        }
        if (!ObjectsUtil.equalsShort(resultCode, other.getResultCode())) {
            return false;
        }
        if (!ObjectsUtil.equalsInteger(counter, other.getCounter())) {
            return false;
        }
        if (!ObjectsUtil.equalsBytes(extraData, other.getExtraData())) {
            return false;
        }
        return true;
    }

    public byte[] getDeviceInfo() {
        return deviceInfo;
    }

    public void setVersion(Byte version) {
        this.version = version;
    }

    public void setOpCode(Short opCode) {
        this.opCode = opCode;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    /**
     * The length of serialize's content after its outer tag and length: the whole body element (4
     * + baseLen) plus the signature element (4 + signature.length). Field validation in baseLength
     * runs before the signature null check.
     */
    private short headerLength() throws TlvException {
        short baseLen = baseLength();
        short len = (short) (0x04 + baseLen);
        if (signature == null) {
            throw new TlvException(StringDecoder.decode(""));
        }
        len += (short)(4 + signature.length);
        return len;
    }

    /**
     * validateFields runs first, so the checks below can unbox version and read array lengths
     * without meeting nulls.
     */
    private short baseLength() throws TlvException {
        validateFields();
        // Any version other than 1 or 2 accepts extraData either present or absent.
        if (version == 0x01 && extraData != null) {
            throw new TlvException(StringDecoder.decode(""));
        }
        if (version == 0x02 && extraData == null) {
            throw new TlvException(ASMAccessDlgSDKHelper.decode(""));
        }
        int extraDataLen = (extraData != null) ? extraData.length : 0;

        // Each element adds 4 bytes of tag and length to its value size; the packed element has 5
        // value bytes and counter has 4. The cast keeps only 16 bits, so the sum must stay at or
        // below 32767 to keep its value.
        return (short) (0x04 + clientId.length
                + 0x04 + 5
                + 0x04 + keyHandle.length
                + 0x04 + appId.length
                + 0x04 + extraDataLen
                + 0x04 + deviceInfo.length
                + 0x04 + 4);
    }

    @Override
    public String toString() {
        // Arrays.toString renders each byte array as a bracketed list of signed values, or as
        // "null" when the field is unset; a null boxed field is appended as "null".
        return new StringBuilder().insert(0, StringDecoder.decode(""))
                .append(Arrays.toString(clientId))
                .append(ASMAccessDlgSDKHelper.decode(""))
                .append(opCode).append(StringDecoder.decode("")).append(version)
                .append(ASMAccessDlgSDKHelper.decode(""))
                .append(resultCode).append(StringDecoder.decode("")).append(Arrays.toString(keyHandle))
                .append(ASMAccessDlgSDKHelper.decode(""))
                .append(Arrays.toString(appId)).append(StringDecoder.decode("")).append(Arrays.toString(extraData))
                .append(ASMAccessDlgSDKHelper.decode("")).append(Arrays.toString(deviceInfo))
                .append(StringDecoder.decode("")).append(counter)
                .append(ASMAccessDlgSDKHelper.decode(""))
                .append(Arrays.toString(signature)).append(StringDecoder.decode("")).append(Arrays.toString(authData))
                .append(ASMAccessDlgSDKHelper.decode("")).toString();
    }

    /**
     * Checks the required fields in a fixed order and throws TlvException at the first one that is
     * missing. extraData and signature are checked elsewhere, and authData is not checked at all.
     */
    private void validateFields() throws TlvException {
        if (clientId == null || clientId.length != 9) {
            throw new TlvException(StringDecoder.decode(""));
        }
        if (opCode == null) {
            throw new TlvException(ASMAccessDlgSDKHelper.decode(""));
        }
        if (version == null) {
            throw new TlvException(StringDecoder.decode(""));
        }
        if (resultCode == null) {
            throw new TlvException(ASMAccessDlgSDKHelper.decode(""));
        }
        if (keyHandle == null) {
            throw new TlvException(StringDecoder.decode(""));
        }
        if (appId == null) {
            throw new TlvException(ASMAccessDlgSDKHelper.decode(""));
        }
        if (deviceInfo == null) {
            throw new TlvException(StringDecoder.decode(""));
        }
        if (counter == null) {
            throw new TlvException(ASMAccessDlgSDKHelper.decode(""));
        }
    }

    // Decodes from the end, XOR-ing characters alternately with 0x12 and 0x59
    public static String decodeString(String input){
        // Walks from the last index down: the last character is XORed with 0x12, the one before
        // with 0x59, and so on. For a 3-character input, indices 2, 1 and 0 get 0x12, 0x59 and
        // 0x12.
        char[] decodedChars = new char[input.length()];

        int i = input.length() - 1; // Start from the last character

        while (i >= 0) {
            char currentChar = input.charAt(i);

            if (i >= 0) {
                int decodedChar1 = currentChar ^ 0x12;
                decodedChars[i--] = (char) decodedChar1;
            }

            if (i >= 0) {
                char currentChar2 = input.charAt(i);
                int decodedChar2 = currentChar2 ^ 0x59;
                decodedChars[i--] = (char) decodedChar2;
            }
        }

        return new String(decodedChars);
    }

    public static String decode(String s) {
        return decodeString(s);
    }
}
