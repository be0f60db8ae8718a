/*
 * Converts a sign command between a tag-length-value byte layout and an object holding its fields.
 * Each element is a 2-byte tag, a 2-byte length and then the value, all nested inside one outer
 * element. parse walks the input with a running offset, checking required tags and taking optional
 * ones only when their tag appears next. serialize first calls computeLength, which calls
 * validate, to size the buffer, then writes the same elements in the same order. In both
 * directions, index overruns are rethrown as TlvException, and setters keep the caller's array
 * references as given.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.util.ObjectsUtil;
import com.priretec.fido.core.util.ByteReader;
import com.priretec.fido.core.util.Hex;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.utility.crypto.DocumentParser;
import com.dalleria.oms.bioserver.context.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sign command.
 */

public class SignCommand {
    private static final String LOG_TAG = "SignCmd";
    // UINT8
    private Byte flags;
    // OPTIONAL
    private byte[] prefix;
    // ByteArray
    private byte[] authData;
    // OPTIONAL
    private byte[] extraInfo;
    // ByteArray
    private byte[] signData;
    // OPTIONAL ByteArray
    private byte[] extraData;
    //OPTIONAL SignatureByteArray[]
    private byte[][] signatures;
    /**
     * Parse Sign Command with TLV format.
     * @param tlvData SignCommand in TLV input
     * @return SignCommand in object
     * @throws TlvException if parse fail.
     */
    public static SignCommand parse(byte[] tlvData) throws TlvException {
        OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
        try {
            SignCommand command = new SignCommand();
            // A null input is rejected before any byte is read, so every later read can assume an
            // array exists.
            if(tlvData == null) {
                OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                throw new TlvException();
            }

            // The outer element must carry tag 13315, and its length field at bytes 2-3 must cover
            // everything after those first four bytes.
            short tag = ByteReader.readShort(tlvData,0);
            if(tag != 13315) {
                OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                throw new TlvException(RequestContext.decode(""));
            }
            int tlvlengthCurrent = ByteReader.readLength(tlvData, 2);
            // Example: with only flags, a 10-byte authData and a 32-byte signData, the buffer is
            // 4+5+4+10+4+32 = 59 bytes, the length field holds 55, and 55+4 equals 59, so the
            // check passes; any trailing or missing byte fails here.
            if(tlvlengthCurrent + 4 != tlvData.length) {
                OnePassLogger.e(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
                OnePassLogger.d(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
                throw new TlvException(DocumentParser.decode(""));
            }
            // The flags element always starts at offset 4, right after the outer tag and length.
            tag = ByteReader.readShort(tlvData, 4);
            if(tag != 10253) {
                OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                throw new TlvException(RequestContext.decode(""));
            }
            // The two bytes at offset 6 are where serialize writes the flags element's length,
            // which is always 1, so any other value means the flags byte is not the single byte at
            // index 8.
            int rawinterfaceVersion = ByteReader.readShort(tlvData, 6);
            if(rawinterfaceVersion != 1) {
                OnePassLogger.e(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
                OnePassLogger.d(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
                throw new TlvException(DocumentParser.decode(""));
            }
            command.setFlags(tlvData[8]);
            // Offset 9 is the first byte after the flags element, and from here on every position
            // depends on the lengths read so far.
            int offset = 9;

            tag = ByteReader.readShort(tlvData, offset);
            // prefix is optional: it is consumed only when its tag comes next, and the tag after
            // it is re-read so the required authData check sees the correct element. Example: a
            // 3-byte prefix moves offset from 9 to 9+4+3 = 16.
            if(tag == 10244) {
                int prefixLength = ByteReader.readShort(tlvData, offset + 2);
                command.setPrefix(ByteReader.readBytes(tlvData, offset+4, prefixLength));
                offset += 4 + prefixLength;
                tag = ByteReader.readShort(tlvData, offset);
            }

            // authData is required, so whatever tag now stands at offset must be 11786, whether or
            // not a prefix was present.
            if(tag != 11786) {
                OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                throw new TlvException(RequestContext.decode(""));
            }
            int authDataLength = ByteReader.readShort(tlvData, offset + 2);
            command.setAuthData(ByteReader.readBytes(tlvData, offset + 4, authDataLength));
            offset += 4 + authDataLength;


            tag = ByteReader.readShort(tlvData, offset);
            // extraInfo is optional in the same way as prefix and sits between authData and
            // signData.
            if(tag == 10256) {
                int extraInfoLength = ByteReader.readShort(tlvData, offset + 2);
                command.setExtraInfo(ByteReader.readBytes(tlvData, offset + 4, extraInfoLength));
                offset += 4 + extraInfoLength;
                tag = ByteReader.readShort(tlvData, offset);
            }

            // 0x2805 equals 10245, the same tag serialize writes for signData.
            if(tag != 0x2805) {
                OnePassLogger.e(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
                OnePassLogger.d(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
                throw new TlvException(DocumentParser.decode(""));
            }
            int signDataLength = ByteReader.readShort(tlvData, offset + 2);
            command.setSignData(ByteReader.readBytes(tlvData, offset + 4, signDataLength));
            offset += 4 + signDataLength;
            // Input that ends right after signData is valid, and the two trailing optional fields
            // are set to null explicitly.
            if(offset == tlvData.length) {
                OnePassLogger.i(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                command.setExtraData(null);
                command.setSignatures(null);
                OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                return command;
            } else {
                tag = ByteReader.readShort(tlvData,offset);
            }

            // extraData is optional; if it is the last element, the command is returned with no
            // signatures.
            if(tag == 10243) {
                int extraDataLength = ByteReader.readShort(tlvData, offset + 2);
                command.setExtraData(ByteReader.readBytes(tlvData, offset + 4, extraDataLength));
                offset += 4 + extraDataLength;
                if(offset == tlvData.length) {
                    OnePassLogger.i(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                    command.setSignatures(null);
                    OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                    return command;
                } else {
                    tag = ByteReader.readShort(tlvData, offset);
                }
            }

            // Any bytes still left must begin with a signature element, so an unknown tag at this
            // point rejects the whole input.
            if(tag != 10241) {
                OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                throw new TlvException(RequestContext.decode(""));
            }
            List<byte[]> signatures = new ArrayList<>();
            // Each pass consumes one signature element. The loop stops at the end of the buffer or
            // at the first tag that is not a signature; in the latter case the offset check below
            // rejects the leftover bytes.
            while(true) {
                int sigLength = ByteReader.readLength(tlvData, offset + 2);
                byte[] signature = Hex.slice(tlvData, offset + 4, sigLength);
                signatures.add(signature);
                offset += 4 + sigLength;
                if(offset == tlvData.length) {
                    break;
                } else {
                    tag = ByteReader.readShort(tlvData, offset);
                    if(tag != 10241) break;
                }
            }
            // Signatures keep their input order, so serialize writes them back in the same
            // sequence.
            command.setSignatures(signatures.toArray(new byte[0][]));
            if(offset == tlvData.length) {
                OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                return command;
            } else {
                OnePassLogger.e(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
                OnePassLogger.d(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
                throw new TlvException(DocumentParser.decode(""));
            }
        } catch (IndexOutOfBoundsException e) {
            // A truncated buffer, or a length field pointing past its end, raises
            // IndexOutOfBoundsException during reads; wrapping it means callers only need to
            // handle TlvException.
            OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode("") + e.getMessage());
            OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
            OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
            throw new TlvException(RequestContext.decode(""));
        }
    }

    /**
     * Serialize object to TLV format
     * @return TLV format object in byte array.
     * @throws TlvException if operation failed.
     */
    public byte[] serialize() throws TlvException {
        OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
        try {
            // computeLength runs validate first, so a missing flags, authData or signData fails
            // here before any buffer is allocated.
            short length = computeLength();
            byte[] result = new byte[length];
            int offset = 0;
            ByteReader.writeShort((short) 13315,result,offset);
            offset += 2;
            // The outer length excludes its own 4 bytes of tag and length, matching the +4 that
            // parse adds back.
            ByteReader.writeLength((short)(length-4),result,offset);
            offset += 2;
            ByteReader.writeShort((short) 10253,result,offset);
            offset += 2;
            // The flags length is always 1, which parse requires at offset 6.
            ByteReader.writeLength((short)1,result,offset);
            offset +=2;
            // validate has already rejected a null flags, so unboxing the Byte here does not
            // throw.
            result[offset] = flags;
            offset ++;

            // Optional elements are written only when non-null, in the same order parse reads
            // them: prefix before authData, extraInfo before signData, extraData before
            // signatures.
            if(prefix !=null) {
                ByteReader.writeShort((short)10244,result,offset);
                offset += 2;
                ByteReader.writeLength((short)this.prefix.length,result,offset);
                offset +=2;
                ByteReader.writeBytes(this.prefix,result,offset);
                offset += this.prefix.length;
            }
            ByteReader.writeShort((short)11786,result,offset);
            offset += 2;
            ByteReader.writeLength((short)this.authData.length,result,offset);
            offset +=2;
            ByteReader.writeBytes(this.authData,result,offset);
            offset += this.authData.length;

            if(extraInfo != null) {
                ByteReader.writeShort((short)10256,result,offset);
                offset += 2;
                ByteReader.writeLength((short)this.extraInfo.length,result,offset);
                offset +=2;
                ByteReader.writeBytes(this.extraInfo,result,offset);
                offset += this.extraInfo.length;
            }

            ByteReader.writeShort((short)10245,result,offset);
            offset += 2;
            ByteReader.writeLength((short)this.signData.length,result,offset);
            offset +=2;
            ByteReader.writeBytes(this.signData,result,offset);
            offset += this.signData.length;

            if(extraData !=null) {
                ByteReader.writeShort((short)10243,result,offset);
                offset += 2;
                ByteReader.writeLength((short)this.extraData.length,result,offset);
                offset +=2;
                ByteReader.writeBytes(this.extraData,result,offset);
                offset += this.extraData.length;
            }
            // Each signature gets its own element with tag 10241, which lets parse's loop read
            // them back one at a time; an empty array writes nothing, and parse then returns null
            // signatures.
            if(this.signatures != null) {
                for(int i = 0; i < this.signatures.length; ++i) {
                    ByteReader.writeShort((short) 10241, result, offset);
                    offset += 2;
                    ByteReader.writeLength((short) this.signatures[i].length, result, offset);
                    offset += 2;
                    ByteReader.writeBytes(this.signatures[i], result, offset);
                    offset += this.signatures[i].length;
                }
            }
            // This checks that the sizes summed in computeLength match the bytes actually written,
            // so a change to one method without the other is caught here.
            if(offset != length) {
                OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
                throw new TlvException(RequestContext.decode(""));
            }

            OnePassLogger.d(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
            return result;
        }
        catch (IndexOutOfBoundsException e) {
            // Writing past the allocated buffer is converted to TlvException, the same way parse
            // handles overruns.
            OnePassLogger.e(LOG_TAG, DocumentParser.decode(""), RequestContext.decode("") + e.getMessage());
            OnePassLogger.e(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
            throw new TlvException(DocumentParser.decode(""));
        }
    }

    public byte[] getSignData() {
        return signData;
    }

    public byte[] getAuthData() {
        return authData;
    }


    public byte[] getExtraData() {
        return extraData;
    }

    public byte[] getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for absent fields; for the two-dimensional signatures it
        // uses the Object[] overload, so each signature shows as an array reference rather than
        // its bytes.
        return RequestContext.decode("") + flags +
                DocumentParser.decode("") + Arrays.toString(prefix) +
                RequestContext.decode("") + Arrays.toString(authData) +
                DocumentParser.decode("") + Arrays.toString(extraInfo) +
                RequestContext.decode("") + Arrays.toString(signData) +
                DocumentParser.decode("") + Arrays.toString(extraData) +
                RequestContext.decode("") + Arrays.toString(signatures) +
                DocumentParser.decode("");
    }

    public void setExtraInfo(byte[] extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Adds 2 bytes plus the data length for each signature. Example: signatures of 64 and 70 bytes
     * give 2+64+2+70 = 138; with null signatures the result is 0.
     */
    public short getSignaturesLength() {
        OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
        int result = 0;
        if(signatures !=null) {
            for(int i =0; i < signatures.length;i++) {
                result += 2;
                result += signatures[i].length;
            }
        }

        OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
        // The int total is narrowed to short on return.
        return (short)result;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public void setPrefix(byte[] prefix) {
        this.prefix = prefix;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }

    /**
     * Sums the serialized size of every present element. A validate failure is logged and then
     * rethrown unchanged, so callers see the original TlvException.
     */
    short computeLength() throws TlvException  {
        OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
        int result = 0;
        try {
            validate();
        }
        catch (TlvException e) {
            OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
            throw e;
        }

        result +=4; // command tag and length
        result +=5; // flags field: tag, length and value
        // Each optional element adds a 4-byte tag and length header plus its value, but only when
        // the field is non-null, which mirrors the checks in serialize.
        if(prefix != null) {
            result += 4;
            result += prefix.length;
        }
        result += 4;
        result += authData.length;
        if(extraInfo != null) {
            result += 4;
            result += extraInfo.length;
        }
        result +=4;
        result += signData.length;
        if(extraData !=null) {
            result +=4;
            result += extraData.length;
        }
        // Each signature adds its own 4-byte header. Example: two 64-byte signatures add 2*(4+64)
        // = 136 bytes.
        if(signatures != null) {
            for(int i=0;i<signatures.length;++i) {
                result += 4;
                result += signatures[i].length;
            }
        }
        OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
        // The total is narrowed to short, and serialize uses it both as the buffer size and as the
        // outer length plus 4.
        return (short)result;
    }

    /**
     * Checks only the three fields that serialize always writes. It never returns false: it either
     * returns true or throws.
     */
    boolean validate() throws TlvException {
        OnePassLogger.d(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
        if(flags == null) {
            OnePassLogger.e(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
            OnePassLogger.d(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
            throw new TlvException(DocumentParser.decode(""));
        }
        if(authData == null) {
            OnePassLogger.e(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
            OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
            throw new TlvException(RequestContext.decode(""));
        }
        if(signData == null) {
            OnePassLogger.e(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
            OnePassLogger.d(LOG_TAG, DocumentParser.decode(""), RequestContext.decode(""));
            throw new TlvException(DocumentParser.decode(""));
        }

        OnePassLogger.d(LOG_TAG, RequestContext.decode(""), DocumentParser.decode(""));
        return true;
    }
    /**
     * Compares the two commands field by field and returns false at the first difference, or when
     * rhs is null. The ObjectsUtil helpers compare array contents, not references.
     */
    public boolean sameAs(SignCommand rhs) {
        if(rhs == null) return false;

        if(!ObjectsUtil.equalsBytes(this.prefix, rhs.getPrefix())) return false;
        // flags is compared as a boxed Byte, so a command whose flags was never set is compared
        // with its null value.
        if(!ObjectsUtil.equalsByte(this.flags,rhs.getFlags())) return false;
        if(!ObjectsUtil.equalsBytes(this.authData, rhs.getAuthData())) return false;
        if(!ObjectsUtil.equalsBytes(this.signData,rhs.getSignData())) return false;
        if(!ObjectsUtil.equalsBytes(this.extraInfo,rhs.getExtraInfo())) return false;
        if(!ObjectsUtil.equalsBytes(this.extraData, rhs.getExtraData())) return false;
        if(!ObjectsUtil.equalsByteArrays(this.signatures, rhs.getSignatures())) return false;

        return true;
    }

    public Byte getFlags() {
        return flags;
    }

    public byte[][] getSignatures() {
        return signatures;
    }

    public byte[] getExtraInfo() {
        return extraInfo;
    }

    public void setFlags(Byte flags) {
        this.flags = flags;
    }

    public void setAuthData(byte[] authData) {
        this.authData = authData;
    }

    public void setSignatures(byte[][] signatures) {
        this.signatures = signatures;
    }
}
