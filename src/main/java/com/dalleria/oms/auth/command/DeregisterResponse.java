/*
 * Converts a response between a byte array and a single short held in the code field. parse checks
 * a fixed nested tag-length-value layout: outer tag 13828 with a two-byte length covering the rest
 * of the array, then inner tag 10248 with length 2. It then stores the value found at offset 8.
 * toBytes writes the same ten-byte layout from code. Both methods turn any index overrun into
 * TlvException, so callers see one exception type for malformed or short input.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.tlv.AuthMessage;
import com.priretec.fido.core.util.ByteReader;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.utility.crypto.SocketTransport;

public class DeregisterResponse {

    private static final String TAG = "DeregisterCmdResp";

    /**
     * Null until parse or setCode sets it, and toBytes refuses to encode while it is null.
     */
    private Short code;

    /**
     * Checks run in order of offset, so an array too short for a read fails there and reaches the
     * IndexOutOfBoundsException handler. A null array throws TlvException with no message.
     */
    public static DeregisterResponse parse(byte[] decoded) throws TlvException {
        OnePassLogger.d(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));

        try {
            DeregisterResponse deregistercmdresp = new DeregisterResponse();
            if (null == decoded) {
                OnePassLogger.e(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
                OnePassLogger.d(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
                throw new TlvException();
            }
            if (ByteReader.readShort(decoded, 0) != 13828) {
                OnePassLogger.e(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
                OnePassLogger.d(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
                throw new TlvException(SocketTransport.decode(""));
            }
            // The outer length counts every byte after the first four; for the ten-byte array
            // toBytes builds it reads 6, and 6 + 4 = 10.
            if (ByteReader.readUnsignedShort(decoded, 2) + 4 != decoded.length) {
                OnePassLogger.e(TAG, AuthMessage.decodeString(""), SocketTransport.decode(""));
                OnePassLogger.d(TAG, AuthMessage.decodeString(""), SocketTransport.decode(""));
                throw new TlvException(AuthMessage.decodeString(""));
            }
            if (ByteReader.readShort(decoded, 4) != 10248) {
                OnePassLogger.e(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
                OnePassLogger.d(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
                throw new TlvException(SocketTransport.decode(""));
            }
            // The inner length must be exactly 2, the size of the short read next at offset 8.
            if (ByteReader.readUnsignedShort(decoded, 6) != 0x02) {
                OnePassLogger.e(TAG, AuthMessage.decodeString(""), SocketTransport.decode(""));
                OnePassLogger.d(TAG, AuthMessage.decodeString(""), SocketTransport.decode(""));
                throw new TlvException(AuthMessage.decodeString(""));
            }
            // Offset 8 follows the outer tag, outer length, inner tag and inner length, at two
            // bytes each.
            deregistercmdresp.setCode(Short.valueOf(ByteReader.readValue(decoded, 8)));
            OnePassLogger.d(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
            return deregistercmdresp;
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(TAG, SocketTransport.decode(""), AuthMessage.decodeString("") + e.getMessage());
            OnePassLogger.e(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
            OnePassLogger.d(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
            throw new TlvException(SocketTransport.decode(""));
        }
    }

    @Override
    public String toString() {
        return SocketTransport.decode("") + code + AuthMessage.decodeString("");
    }

    public byte[] toBytes() throws TlvException {
        OnePassLogger.d(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));

        try {
            // A response with no code is rejected before any buffer is allocated.
            if (code == null) {
                OnePassLogger.e(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
                OnePassLogger.d(TAG, SocketTransport.decode(""), AuthMessage.decodeString(""));
                throw new TlvException(SocketTransport.decode(""));
            }
            // Outer tag and length take four bytes, then the inner tag, the inner length and the
            // two-byte code follow, for 10 bytes in all.
            int size = 4 + 2 + 2 + 2;
            byte[] bAuthResponse = new byte[size];
            ByteReader.writeTag((short) 13828, bAuthResponse, 0);
            // The outer length is size - 4 = 6, which is the value parse checks against the array
            // length.
            ByteReader.writeShort((short) (size - 4), bAuthResponse, 2);
            ByteReader.writeTag((short) 10248, bAuthResponse, 4);
            ByteReader.writeShort((short) 2, bAuthResponse, 6);
            ByteReader.writeValue(code.shortValue(), bAuthResponse, 8);
            OnePassLogger.d(TAG, AuthMessage.decodeString(""), SocketTransport.decode(""));
            return bAuthResponse;
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(TAG, AuthMessage.decodeString(""), SocketTransport.decode("") + e.getMessage());
            OnePassLogger.e(TAG, AuthMessage.decodeString(""), SocketTransport.decode(""));
            OnePassLogger.d(TAG, AuthMessage.decodeString(""), SocketTransport.decode(""));
            throw new TlvException(AuthMessage.decodeString(""));
        }
    }

    /**
     * @return the code
     */
    public Short getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(Short code) {
        this.code = code;
    }

}
