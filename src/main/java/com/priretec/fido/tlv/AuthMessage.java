/*
 * Encodes an authentication message as nested tag-length-value blocks: an outer block with tag
 * 15873 holds a header block (tag 15875) and then either a payload-only block (tag 15880) or a
 * payload-plus-chunks block (tag 15879), chosen by the hasChunks flag. The compute*Length methods
 * work out each block's size, and the serialize* methods allocate arrays of exactly that size and
 * fill them in the same order, so the two families must change together. Callers fill the fields
 * through setters first; validate, run while sizing the header, rejects a missing header field
 * before anything is written. isSameAs compares two messages field by field, and toString dumps
 * every field.
 */
package com.priretec.fido.tlv;

import com.priretec.fido.core.util.ByteBufferUtil;
import com.priretec.fido.error.ProtocolException2;
import com.priretec.fido.util.ObjectsUtil;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.auth.utility.crypto.MessageTextCodec;

import java.util.Arrays;

public class AuthMessage {
    private byte[] appId;
    private Short version;
    private Byte statusByte;
    private Short flags;
    private Short typeCode;
    /**
     * Appears only in toString; serialization and isSameAs do not use it.
     */
    private byte[] extra;

    private byte[] publicKey;
    private byte[] challenge;

    private Integer counter;
    private Integer timestamp;
    private byte[] appData;

    /**
     * Chooses which block follows the header; chunks is ignored by sizing and serialization while
     * this is false.
     */
    private boolean hasChunks;

    private byte[] payload;
    private byte[][] chunks;

    /**
     * Returns the same tag that begins the block written after the header: 15879 for the chunks
     * form, 15880 for the payload-only form.
     */
    public short getMessageType() {
        return hasChunks() ? (short) 15879 : (short) 15880;
    }

    /**
     * Header block size without its own 4-byte tag and length. For example, a 65-byte publicKey,
     * 32-byte challenge and empty appData give 65 + 32 + 32 + 16 + 0 = 145.
     */
    private short computeBodyLength() throws ProtocolException2 {
        validate();

        int len = 0;
        len += publicKey.length;
        // The 13 assumes appId is exactly 9 bytes, which validate enforces.
        len += 32; // appId TLV (4 + 9) + fixed 7-byte TLV (4 + 7) + publicKey and challenge headers (4 + 4)
        len += challenge.length;
        len += 16; // counter/timestamp TLV (4 + 8) + appData header (4)
        len += appData.length;

        return (short) len;
    }

    /**
     * Payload block size without its own tag and length, so a 10-byte payload gives 14. The
     * payload must be set in both forms, since validate does not check it.
     */
    private short computePayloadLength() throws ProtocolException2 {
        if (payload == null) {
            throw new ProtocolException2(LockStatusContext.decodeString(""));
        }

        int len = 0;
        len += payload.length;
        len += 4; // tag (2) + length (2)

        return (short) len;
    }

    /**
     * For a 10-byte payload and chunks of 5 and 3 bytes, this gives 14 + (4 + 5) + (4 + 3) = 30.
     */
    private short computeChunksLength() throws ProtocolException2 {
        if (payload == null) {
            throw new ProtocolException2(MessageTextCodec.decodeString(""));
        }

        if (chunks == null) {
            throw new ProtocolException2(LockStatusContext.decodeString(""));
        }

        int len = 0;
        len += payload.length;
        len += 4; // tag (2) + length (2)

        for (int i = 0; i < chunks.length; i++) {
            // Each chunk gets its own 4-byte tag and length before the null check.
            len += 4;
            if (chunks[i] == null) {
                throw new ProtocolException2(MessageTextCodec.decodeString(""));
            }

            len += chunks[i].length;
        }

        return (short) len;
    }

    /**
     * Content length of the outer block, excluding its own 4-byte tag and length. With the
     * 145-byte header and 14-byte payload from above, this is 4 + 145 + 4 + 14 = 167.
     */
    private short computeTotalLength() throws ProtocolException2 {
        int len = 0;

        len += 4; // body
        len += computeBodyLength();

        if (hasChunks()) {
            len += 4; // chunks
            len += computeChunksLength();
        } else {
            len += 4; // payload
            len += computePayloadLength();
        }

        return (short) len;
    }

    /**
     * Serialize
     * @return serialized data
     */
    public byte[] serialize() throws ProtocolException2 {
        // Every size is narrowed to a short, so the whole encoding has to stay within 32767 bytes
        // for the lengths and the buffer size to come out as computed.
        short totalLen = computeTotalLength();

        // Continuing the example, the buffer is 4 + 167 = 171 bytes, and the outer length field
        // holds 167.
        byte[] buf = new byte[4 + totalLen];
        ByteBufferUtil.writeTag((short) 15873, buf, 0);

        short lenVal = totalLen;
        ByteBufferUtil.writeLength(lenVal, buf, 2);

        byte[] bodyBuf = serializeHeader();
        ByteBufferUtil.writeBytes(bodyBuf, buf, 4);
        int offset = 4 + bodyBuf.length;

        byte[] payloadOrChunks;
        if (hasChunks()) {
            payloadOrChunks = serializeChunks();
        } else {
            payloadOrChunks = serializePayloadOnly();
        }

        ByteBufferUtil.writeBytes(payloadOrChunks, buf, offset);
        offset += payloadOrChunks.length;

        // Catches any mismatch between what the compute methods predicted and what the serialize
        // methods actually wrote.
        if (offset != buf.length) {
            throw new ProtocolException2(LockStatusContext.decodeString(""));
        }

        return buf;
    }

    /**
     * Serialize Header
     * @return serialized data
     */
    public byte[] serializeHeader() throws ProtocolException2 {
        // Calling computeBodyLength runs validate, so the unboxing of version, statusByte,
        // typeCode, flags, counter and timestamp below cannot hit a null.
        short len = computeBodyLength();

        byte[] buf = new byte[4 + len];

        ByteBufferUtil.writeTag((short) 15875, buf, 0);

        ByteBufferUtil.writeLength(len, buf, 2);

        ByteBufferUtil.writeTag((short) 11787, buf, 4);
        ByteBufferUtil.writeLength((short) appId.length, buf, 6);
        ByteBufferUtil.writeBytes(appId, buf, 8);
        int offset = 8 + appId.length;

        // The 7-byte value holds version (2 bytes), statusByte (1), typeCode (2) and flags (2), in
        // that order; typeCode precedes flags.
        ByteBufferUtil.writeTag((short) 11790, buf, offset);
        offset += 2;

        ByteBufferUtil.writeLength((short) 7, buf, offset);
        offset += 2;

        ByteBufferUtil.writeShort(version, buf, offset);
        offset += 2;

        buf[offset++] = statusByte;

        ByteBufferUtil.writeShort(typeCode, buf, offset);
        offset += 2;

        ByteBufferUtil.writeShort(flags, buf, offset);
        offset += 2;

        ByteBufferUtil.writeTag((short) 11786, buf, offset);
        offset += 2;

        ByteBufferUtil.writeLength((short) publicKey.length, buf, offset);
        offset += 2;
        ByteBufferUtil.writeBytes(publicKey, buf, offset);
        offset += publicKey.length;

        ByteBufferUtil.writeTag((short) 11785, buf, offset);
        offset += 2;

        ByteBufferUtil.writeLength((short) challenge.length, buf, offset);
        offset += 2;
        ByteBufferUtil.writeBytes(challenge, buf, offset);
        offset += challenge.length;

        ByteBufferUtil.writeTag((short) 11789, buf, offset);
        offset += 2;

        // The 8-byte value holds counter and then timestamp, 4 bytes each.
        ByteBufferUtil.writeLength((short) 8, buf, offset);
        offset += 2;

        ByteBufferUtil.writeInt(counter, buf, offset);
        offset += 4;

        ByteBufferUtil.writeInt(timestamp, buf, offset);
        offset += 4;

        ByteBufferUtil.writeTag((short) 11788, buf, offset);
        offset += 2;

        ByteBufferUtil.writeLength((short) appData.length, buf, offset);
        offset += 2;
        // No offset update is needed after this last write, because appData fills the buffer
        // exactly to its end.
        ByteBufferUtil.writeBytes(appData, buf, offset);

        return buf;
    }

    /**
     * Serialize Payload
     * @return serialized data
     */
    public byte[] serializePayloadOnly() throws ProtocolException2 {
        // For a 10-byte payload, the array is 18 bytes: the outer tag 15880 with length 14, then
        // the inner tag 11782 with length 10 and the payload bytes.
        short len = computePayloadLength();

        byte[] buf = new byte[4 + len];
        ByteBufferUtil.writeTag((short) 15880, buf, 0);

        ByteBufferUtil.writeLength(len, buf, 2);

        ByteBufferUtil.writeTag((short) 11782, buf, 4);
        ByteBufferUtil.writeLength((short) payload.length, buf, 6);
        ByteBufferUtil.writeBytes(payload, buf, 8);

        return buf;
    }

    /**
     * Serialize Chunks
     * @return serialized data
     */
    public byte[] serializeChunks() throws ProtocolException2 {
        short len = computeChunksLength();

        byte[] buf = new byte[4 + len];
        ByteBufferUtil.writeTag((short) 15879, buf, 0);

        ByteBufferUtil.writeLength(len, buf, 2);

        // The payload is written under the same inner tag, 11782, as in the payload-only form; the
        // chunks that follow each use tag 11781.
        ByteBufferUtil.writeTag((short) 11782, buf, 4);
        ByteBufferUtil.writeLength((short) payload.length, buf, 6);
        ByteBufferUtil.writeBytes(payload, buf, 8);
        int offset = 8 + payload.length;

        for (int i = 0; i < chunks.length; i++) {
            ByteBufferUtil.writeTag((short) 11781, buf, offset);
            ByteBufferUtil.writeLength((short) chunks[i].length, buf, offset + 2);
            ByteBufferUtil.writeBytes(chunks[i], buf, offset + 4);
            offset += 4 + chunks[i].length;
        }

        return buf;
    }

    /**
     * Returns the full size of serialize's output including the outer tag and length, 171 in the
     * running example; like serialize, it runs validate and throws if a field is missing.
     */
    public short getEncodedLength() throws ProtocolException2 {
        return (short) (4 + computeTotalLength());
    }

    /**
     * Returns the stored array itself, so changing it after the call changes what later
     * serialization writes.
     */
    public byte[] getPayload() {
        return payload;
    }

    public byte[] getAppData() {
        return appData;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public byte[] getAppId() {
        return appId;
    }

    public Short getVersion() {
        return version;
    }

    public Byte getStatusByte() {
        return statusByte;
    }

    public Short getFlags() {
        return flags;
    }

    public Short getTypeCode() {
        return typeCode;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getExtra() {
        return extra;
    }

    public Integer getCounter() {
        return counter;
    }

    public Integer getTimestamp() {
        return timestamp;
    }

    public boolean hasChunks() {
        return hasChunks;
    }

    public byte[][] getChunks() {
        return chunks;
    }

    public void setAppId(byte[] appId) {
        this.appId = appId;
    }

    public void setVersion(Short version) {
        this.version = version;
    }

    public void setStatusByte(Byte statusByte) {
        this.statusByte = statusByte;
    }

    public void setFlags(Short flags) {
        this.flags = flags;
    }

    public void setTypeCode(Short typeCode) {
        this.typeCode = typeCode;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public void setAppData(byte[] appData) {
        this.appData = appData;
    }

    public void setHasChunks(boolean hasChunks) {
        this.hasChunks = hasChunks;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setChunks(byte[][] chunks) {
        this.chunks = chunks;
    }

    /**
     * Checks only the header fields; payload and chunks are checked by their own length methods.
     * The appId must be exactly 9 bytes, and a null or empty publicKey, challenge or appData is
     * allowed only if it is non-null.
     */
    private void validate() throws ProtocolException2 {
        if (appId == null || appId.length != 9) {
            throw new ProtocolException2(LockStatusContext.decodeString(""));
        }

        if (version == null) {
            throw new ProtocolException2(MessageTextCodec.decodeString(""));
        }

        if (statusByte == null) {
            throw new ProtocolException2(LockStatusContext.decodeString(""));
        }

        if (typeCode == null) {
            throw new ProtocolException2(MessageTextCodec.decodeString(""));
        }

        if (flags == null) {
            throw new ProtocolException2(LockStatusContext.decodeString(""));
        }

        if (publicKey == null) {
            throw new ProtocolException2(MessageTextCodec.decodeString(""));
        }

        if (challenge == null) {
            throw new ProtocolException2(LockStatusContext.decodeString(""));
        }

        if (counter == null) {
            throw new ProtocolException2(MessageTextCodec.decodeString(""));
        }

        if (timestamp == null) {
            throw new ProtocolException2(LockStatusContext.decodeString(""));
        }

        if (appData == null) {
            throw new ProtocolException2(MessageTextCodec.decodeString(""));
        }
    }

    /**
     * Covers every field except extra. The payload and chunks are compared even when hasChunks is
     * false, so two messages that would serialize the same can still differ here.
     */
    public boolean isSameAs(AuthMessage msg) {
        if (msg == null) {
            return false;
        }

        if (!ObjectsUtil.equalsBytes(this.appId, msg.getAppId())) {
            return false;
        }

        if (!ObjectsUtil.equalsShort(this.version, msg.getVersion())) {
            return false;
        }

        if (!ObjectsUtil.equalsByte(this.statusByte, msg.getStatusByte())) {
            return false;
        }

        if (!ObjectsUtil.equalsShort(this.typeCode, msg.getTypeCode())) {
            return false;
        }

        if (!ObjectsUtil.equalsShort(this.flags, msg.getFlags())) {
            return false;
        }

        if (!ObjectsUtil.equalsBytes(this.publicKey, msg.getPublicKey())) {
            return false;
        }

        if (!ObjectsUtil.equalsBytes(this.challenge, msg.getChallenge())) {
            return false;
        }

        if (!ObjectsUtil.equalsInteger(this.counter, msg.getCounter())) {
            return false;
        }

        if (!ObjectsUtil.equalsInteger(this.timestamp, msg.getTimestamp())) {
            return false;
        }

        if (!ObjectsUtil.equalsBytes(this.appData, msg.getAppData())) {
            return false;
        }

        if (this.hasChunks() != msg.hasChunks()) {
            return false;
        }

        if (!ObjectsUtil.equalsBytes(this.payload, msg.getPayload())) {
            return false;
        }

        if (!ObjectsUtil.equalsByteArrays(this.chunks, msg.getChunks())) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(MessageTextCodec.decodeString("")).append(Arrays.toString(appId));
        buf.append(LockStatusContext.decodeString("")).append(version);
        buf.append(MessageTextCodec.decodeString("")).append(statusByte);
        buf.append(LockStatusContext.decodeString("")).append(typeCode);
        buf.append(MessageTextCodec.decodeString("")).append(flags);
        buf.append(LockStatusContext.decodeString("")).append(Arrays.toString(publicKey));
        buf.append(MessageTextCodec.decodeString("")).append(Arrays.toString(challenge));
        buf.append(LockStatusContext.decodeString("")).append(counter);
        buf.append(MessageTextCodec.decodeString("")).append(timestamp);
        buf.append(LockStatusContext.decodeString("")).append(Arrays.toString(appData));
        buf.append(MessageTextCodec.decodeString("")).append(hasChunks);
        buf.append(LockStatusContext.decodeString("")).append(Arrays.toString(payload));
        buf.append(MessageTextCodec.decodeString("")).append(Arrays.toString(chunks));
        buf.append(LockStatusContext.decodeString("")).append(Arrays.toString(extra));
        buf.append(MessageTextCodec.decodeString(""));

        return buf.toString();
    }

    /**
     * The loop steps i down twice each pass: the last index and every second one before it use the
     * first key, and the indices between use the second. For a 3-character input, indices 2 and 0
     * use the first key and index 1 uses the second.
     */
    public static String decodeString(String encoded) {
        int len = encoded.length();
        char[] buf = new char[len];
        // characters alternate between two XOR keys, walking from the end
        for (int i = len - 1; i >= 0; i--) {
            buf[i] = (char) (encoded.charAt(i) ^ 0x66);
            i--;

            if (i >= 0) {
                buf[i] = (char) (encoded.charAt(i) ^ 0x5B);
            }
        }

        return new String(buf);
    }
}
