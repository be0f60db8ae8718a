/*
 * Holds a key handle and its app data, and converts them to and from a nested TLV byte form. The
 * form is an outer 0x3802 entry that wraps a 0x2806 key-handle entry followed by a 0x2801 app-data
 * entry, each with a 2-byte tag and a 2-byte length. parse builds an instance from bytes.
 * serialize calls encodedSize, which first runs validate, to size its buffer and then writes the
 * same layout. Both turn index overruns into ProtocolException2, so callers see one failure type.
 * The static decryptString transforms a string character by character and shares no state with the
 * rest.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.core.util.ByteBufferUtil;
import com.priretec.fido.error.ProtocolException2;
import com.priretec.fido.v.u.DataBlock;
import com.priretec.fido.util.ObjectsUtil;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.context.LocalFailCountContext;

import java.util.Arrays;

public class TlvEntry {
    private byte[] keyHandle;
    private byte[] appData;
    /**
     * Log tag passed as the first argument of every log call in this class.
     */
    private final static String TAG = "UserNameKeyHandle";

    /**
     * Both fields stay null here until set, and validate rejects that state, so such an instance
     * cannot be serialized until both setters have been called.
     */
    public TlvEntry() {
    }

    /**
     * Stores the given array references without copying, so later changes to the caller's arrays
     * show up in this entry.
     */
    public TlvEntry(byte[] keyHandle, byte[] appData) {
        this.keyHandle = keyHandle;
        this.appData = appData;
    }

    /**
     * Parses a UserNameKeyHandle TLV object: an outer tag 0x3802 whose value
     * holds a 0x2806 entry (key handle) followed by a 0x2801 entry (app data).
     *
     * @param binMessage the encoded TLV bytes
     * @return the parsed entry
     */
    public static TlvEntry parse(byte[] binMessage) throws ProtocolException2 {
        OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
        try {
            TlvEntry tlvEntry = new TlvEntry();
            // A null input is rejected before any index is read.
            if (binMessage == null) {
                OnePassLogger.e(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                throw new ProtocolException2();
            }

            int pos = 0;
            int tag = ByteBufferUtil.readTag(binMessage, pos);
            // 14338 is 0x3802, the outer tag named in the Javadoc, and any other leading tag
            // fails.
            if (tag != 14338) {
                OnePassLogger.e(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                throw new ProtocolException2(LocalFailCountContext.decodeText(""));
            }
            pos += 2;

            int length = ByteBufferUtil.readLength(binMessage, pos);
            pos += 2;

            // The outer length counts only the bytes after its own 4-byte header, so the whole
            // message must be exactly length + 4 bytes; for example, a 20-byte message needs an
            // outer length of 16.
            if (length + 4 != binMessage.length) {
                OnePassLogger.e(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
                OnePassLogger.d(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
                throw new ProtocolException2(DataBlock.decodeString(""));
            }

            tag = ByteBufferUtil.readTag(binMessage, pos);
            // 10246 is 0x2806, and the key-handle entry must start right after the outer header,
            // at offset 4.
            if (tag != 10246) {
                OnePassLogger.e(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                throw new ProtocolException2(LocalFailCountContext.decodeText(""));
            }
            pos += 2;

            length = ByteBufferUtil.readLength(binMessage, pos);
            pos += 2;

            // The key-handle length comes from its own header and is not checked against the outer
            // length here; the final position check catches a total mismatch.
            tlvEntry.setKeyHandle(ByteBufferUtil.subArray(binMessage, pos, length));
            pos += length;

            tag = ByteBufferUtil.readTag(binMessage, pos);
            // 10241 is 0x2801, and the app-data entry must follow the key handle directly, with
            // nothing between them.
            if (tag != 10241) {
                OnePassLogger.e(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
                OnePassLogger.d(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
                throw new ProtocolException2(DataBlock.decodeString(""));
            }
            pos += 2;

            length = ByteBufferUtil.readLength(binMessage, pos);
            pos += 2;

            tlvEntry.setAppData(ByteBufferUtil.subArray(binMessage, pos, length));
            pos += length;

            // Rejects any bytes left after the app data, so only the two inner entries are
            // accepted.
            if (pos != binMessage.length) {
                OnePassLogger.e(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                throw new ProtocolException2(LocalFailCountContext.decodeText(""));
            }
            return tlvEntry;
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText("") + e.getMessage());
            OnePassLogger.e(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
            OnePassLogger.d(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
            throw new ProtocolException2(DataBlock.decodeString(""));
        }
    }

    /**
     * @throws ProtocolException2 if the object is not in a valid state
     */
    short encodedSize() throws ProtocolException2 {
        OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
        try {
            // Validation runs first, so the lengths below are never read from a null array.
            validate();
        } catch (ProtocolException2 e) {
            OnePassLogger.e(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString("") + e.getMessage());
            OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
            throw e;
        }

        // Each entry carries a 2-byte tag and a 2-byte length
        short returnValue = (short) (4);

        // Worked example: a 3-byte key handle and 5-byte app data give 4 + (4 + 3) + (4 + 5) = 20
        // bytes.
        returnValue += (4 + keyHandle.length);

        returnValue += (4 + appData.length);
        OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
        return returnValue;
    }

    /**
     * @return True is the object is in a valid state. If the object is not in
     * a valid state, an exception will be thrown.
     * @throws ProtocolException2 if a field is missing
     */
    boolean validate() throws ProtocolException2 {
        OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
        if (keyHandle == null) {
            OnePassLogger.e(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
            OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
            throw new ProtocolException2(LocalFailCountContext.decodeText(""));
        }
        if (appData == null) {
            OnePassLogger.e(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
            OnePassLogger.d(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
            throw new ProtocolException2(DataBlock.decodeString(""));
        }
        OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
        return true;
    }

    public byte[] serialize() throws ProtocolException2 {
        OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
        try {
            // encodedSize throws ProtocolException2 when either field is null, so no buffer is
            // allocated for an incomplete entry.
            short length = encodedSize();
            byte[] binData = new byte[length];
            int pos = 0;
            ByteBufferUtil.writeTag((short) 14338, binData, pos);
            pos += 2;
            // Length of the inner TLV
            ByteBufferUtil.writeLength((short) (length - 4), binData, pos);
            pos += 2;

            ByteBufferUtil.writeTag((short) 10246, binData, pos);
            pos += 2;
            ByteBufferUtil.writeLength(
                    (short) keyHandle.length, binData,
                    pos);
            pos += 2;
            ByteBufferUtil.writeBytes(keyHandle, binData, pos);
            pos += keyHandle.length;

            ByteBufferUtil.writeTag((short) 10241,
                    binData, pos);
            pos += 2;
            ByteBufferUtil.writeLength((short) appData.length, binData,
                    pos);
            pos += 2;
            ByteBufferUtil.writeBytes(appData, binData, pos);
            pos += appData.length;

            // Confirms that the bytes written fill exactly the size from encodedSize; if they
            // differ, an exception is thrown instead of returning the buffer.
            if (pos != binData.length) {
                OnePassLogger.e(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                OnePassLogger.d(TAG, LocalFailCountContext.decodeText(""), DataBlock.decodeString(""));
                throw new ProtocolException2(LocalFailCountContext.decodeText(""));
            }
            OnePassLogger.d(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
            return binData;
        } catch (IndexOutOfBoundsException e) {
            OnePassLogger.e(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
            OnePassLogger.d(TAG, DataBlock.decodeString(""), LocalFailCountContext.decodeText(""));
            throw new ProtocolException2(DataBlock.decodeString(""));
        }
    }

    /**
     * Checks two TlvEntry objects for equality. Compares both the keyHandle and appData
     * fields.
     *
     * @param other The TlvEntry object to compare
     * @return false if other is null, otherwise whether both fields match.
     */
    public boolean sameAs(TlvEntry other) {
        // A null argument is never a match; this is a separate method, not an equals override, so
        // hash-based collections do not use it.
        if (other == null) {
            return false;
        }
        if (!ObjectsUtil.equalsBytes(keyHandle, other.getKeyHandle())) {
            return false;
        }
        if (!ObjectsUtil.equalsBytes(appData, other.getAppData())) {
            return false;
        }
        return true;
    }

    /**
     * Returns the stored array itself, not a copy, so callers can change this entry's contents
     * through it.
     */
    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }

    public byte[] getAppData() {
        return appData;
    }

    public void setAppData(byte[] appData) {
        this.appData = appData;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a null field as "null", so an incomplete entry can still be
        // printed.
        StringBuilder builder = new StringBuilder();
        builder.append(DataBlock.decodeString(""));
        builder.append(Arrays.toString(keyHandle));
        builder.append(LocalFailCountContext.decodeText(""));
        builder.append(Arrays.toString(appData));
        builder.append(DataBlock.decodeString(""));
        return builder.toString();
    }

    /**
     * 암호화 된 텍스트를 수신 했을 때 복호화 해주는 기능
     * @param serData
     * @return
     */
    public static String decryptString(String serData){

        // Walks from the last character toward the first, two characters per loop pass: the last
        // is XORed with 0x0B, the one before it with 0x56, and so on, alternating. Trace for
        // length 3: index 2 uses 0x0B, index 1 uses 0x56, index 0 uses 0x0B, then the inner check
        // breaks at i = 0.
        int i = serData.length();
        char[] resultArray = new char[i];

        while(i-- > 0){
            resultArray[i] = (char)(serData.charAt(i) ^ 0x0B);
            // This break ends odd lengths once the first character is done, while the while
            // condition ends even lengths. Empty input gives an empty string, and null throws
            // NullPointerException at serData.length().
            if(i-- <= 0){
                break;
            }
            resultArray[i] = (char)(serData.charAt(i) ^ 0x56);
        }

        return new String(resultArray);
    }
}
