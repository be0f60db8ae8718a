/*
 * Reads and writes a deregister command as nested tag-length-value bytes: an outer tag and
 * two-byte length wrap a one-byte version element (kept in commandType), an optional extra
 * element, a payload element and a signature element, in that order. parse walks the input with a
 * running offset, checking each tag and length, and rejects input with missing or leftover bytes.
 * serialize first calls computeLength, which runs validate, so commandType, payload and signature
 * must all be set before it writes the same layout into an array of exactly that size. Both paths
 * rethrow any IndexOutOfBoundsException raised while reading or writing as a TlvException.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.core.util.ByteReader;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.protocol.text.StringCodec;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.utility.LogTextCodec;

import java.util.Arrays;

/**
 * A deregister command with its TLV serialization.
 */
public class DeregisterCommand {
	private byte[] signature;
	/**
	 * Optional element; when null, serialize writes no extra element and computeLength adds
	 * nothing for it.
	 */
	private byte[] extra;
	/**
	 * Boxed so validate can tell an unset value (null) apart from a real zero byte.
	 */
	private Byte commandType;
	private byte[] payload;

	public byte[] getExtra() {
		return extra;
	}

	private final static String TAG = "DeregisterCmd";

	/**
	 * Deserializes a deregister command.
	 *
	 * @param value
	 *            the value to be deserialized.
	 * @return the deserialized {@link DeregisterCommand}.
	 * @throws TlvException
	 *             if an error occurs while deserializing the value.
	 */
	public static DeregisterCommand parse(byte[] value) throws TlvException {
		OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
		// off always points at the next unread element; each element takes 4 header bytes
		// (two-byte tag, two-byte length) plus its value bytes.
		int off = 0;
		int len;
		DeregisterCommand command;
		short tag;
		try {
			command = new DeregisterCommand();

			if (value == null) {
				OnePassLogger.e(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
				throw new TlvException();
			}

			// tag
			tag = ByteReader.readShort(value, off);
			if (tag != 13316) {
				OnePassLogger.e(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
				throw new TlvException(LogTextCodec.decode(""));
			}

			// length
			len = ByteReader.readUnsignedShort(value, off + 2);
			// Skip the outer tag and length; the outer length must equal every byte after this
			// 4-byte header, so a 35-byte input must declare 31.
			off += 4;
			if (len != value.length - off) {
				OnePassLogger.e(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
				OnePassLogger.d(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
				throw new TlvException(StringCodec.decode(""));
			}

			// Protocol Version
			tag = ByteReader.readShort(value, off);
			if (tag != 10253) {
				OnePassLogger.e(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
				throw new TlvException(LogTextCodec.decode(""));
			}

			// Protocol Version 길이
			len = ByteReader.readShort(value, off + 2);
			// The version element must carry exactly one value byte, which becomes commandType.
			if (len != 1) {
				OnePassLogger.e(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
				OnePassLogger.d(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
				throw new TlvException(StringCodec.decode(""));
			}

			// Protocol Version
			command.setCommandType(value[off + 4]);
			// Five bytes: the 4-byte header plus the single version byte.
			off += 5;

			// Peek at the next tag: it is either the optional extra element or must be the
			// payload.
			tag = ByteReader.readShort(value, off);

			// Extra parameter
			// Optional
			if (tag == 10244) {
				len = ByteReader.readShort(value, off + 2);
				off += 4;
				command.setExtra(ByteReader.readBytes(value, off, len));
				off += len;

				// Read the tag after extra so the payload check below sees the element that
				// follows it.
				tag = ByteReader.readShort(value, off);
			}

			// payload
			if (tag != 11785) {
				OnePassLogger.e(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
				throw new TlvException(LogTextCodec.decode(""));
			}
			len = ByteReader.readShort(value, off + 2);
			off += 4;
			command.setPayload(ByteReader.readBytes(value, off, len));
			off += len;

			// signature
			tag = ByteReader.readShort(value, off);
			if (tag != 10245) {
				OnePassLogger.e(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
				OnePassLogger.d(TAG, StringCodec.decode(""), LogTextCodec.decode(""));

				throw new TlvException();
			}

			len = ByteReader.readShort(value, off + 2);
			off += 4;
			command.setSignature(ByteReader.readBytes(value, off, len));
			off += len;

			// The outer length was already checked, but the inner lengths may not add up to it;
			// this rejects leftover bytes after the signature.
			if (off != value.length) {
				OnePassLogger.e(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
				OnePassLogger.d(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
				throw new TlvException(StringCodec.decode(""));
			}
		} catch (IndexOutOfBoundsException e) {
			// A truncated input, or an inner length larger than what remains, ends up here and
			// reaches callers as a TlvException rather than an index error.
			OnePassLogger.e(TAG, LogTextCodec.decode(""), StringCodec.decode("") + e.getMessage());
			OnePassLogger.e(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
			OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
			throw new TlvException(LogTextCodec.decode(""));
		}

		OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
		return command;
	}

	/**
	 * Writes the elements in the order parse reads them; the extra element is written only when
	 * extra is non-null.
	 */
	public byte[] serialize() throws TlvException {
		OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));

		int off = 0;
		// computeLength also runs validate, so a missing required field fails here before any
		// array is allocated.
		short len = computeLength();
		byte[] value = null;

		try {
			value = new byte[len];

			// TAG
			ByteReader.writeTag((short) 13316, value, off);
			off += 2;

			// Encoded length
			ByteReader.writeLength((short) (len - 2 - 2), value, off); // total length
			// without tag
			// and length
			off += 2;

			// Protocol version
			ByteReader.writeTag((short) 10253, value, off);
			off += 2;
			ByteReader.writeLength((short) 1, value, off);
			off += 2;
			// Unboxes commandType; validate has already ensured it is not null.
			value[off] = commandType;
			off += 1;

			// Extra parameter (optional)
			if (extra != null) {
				ByteReader.writeTag((short) 10244, value, off);
				off += 2;
				ByteReader.writeLength((short) this.extra.length, value, off);
				off += 2;
				ByteReader.writeBytes(this.extra, value, off);
				off += this.extra.length;
			}

			// payload
			ByteReader.writeTag((short) 11785, value, off);
			off += 2;
			ByteReader.writeLength((short) this.payload.length, value, off);
			off += 2;
			ByteReader.writeBytes(payload, value, off);
			off += payload.length;

			// signature
			ByteReader.writeTag((short) 10245, value, off);
			off += 2;
			ByteReader.writeLength((short) this.signature.length, value, off);
			off += 2;
			ByteReader.writeBytes(signature, value, off);
			off += signature.length;
		} catch (IndexOutOfBoundsException e) {
			OnePassLogger.e(TAG, StringCodec.decode(""), LogTextCodec.decode("")
					+ e.getMessage());
			OnePassLogger.e(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
			OnePassLogger.d(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
			throw new TlvException(StringCodec.decode(""));
		}

		// Checks that the bytes written match the size computeLength predicted, so any change to
		// one layout must be made in the other as well.
		if (off != value.length) {
			OnePassLogger.e(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
			OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
			throw new TlvException(LogTextCodec.decode(""));
		}

		OnePassLogger.d(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
		return value;
	}

	public byte[] getSignature() {
		return signature;
	}

	/**
	 * Arrays.toString prints null for an unset array, so this works on a partly filled command.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append(LogTextCodec.decode(""));
		builder.append(commandType);
		builder.append(StringCodec.decode(""));
		builder.append(Arrays.toString(extra));
		builder.append(LogTextCodec.decode(""));
		builder.append(Arrays.toString(payload));
		builder.append(StringCodec.decode(""));
		builder.append(Arrays.toString(signature));
		builder.append(LogTextCodec.decode(""));

		return builder.toString();
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * Sums the header and the value of each element. Example: no extra, a 10-byte payload and an
	 * 8-byte signature give 4 + 5 + (4 + 10) + (4 + 8) = 35, and serialize then writes 31 as the
	 * outer length.
	 */
	short computeLength() throws TlvException {
		OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));

		try {
			validate();
		} catch (TlvException e) {
			OnePassLogger.e(TAG, LogTextCodec.decode(""), StringCodec.decode("") + e.getMessage());
			OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
			throw e;
		}

		// Computes the length for marshalling. Mandatory fields are commandType
		// command version, payload and Signature.
		short length = 4;
		// Version element: 4 header bytes plus its one value byte.
		length += (4 + 1); // for Version

		if (extra != null)
			length += (4 + extra.length);

		length += (4 + payload.length);
		length += (4 + signature.length);

		OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
		return length;
	}

	/**
	 * Returns true or throws; extra is not checked because it is optional.
	 */
	boolean validate() throws TlvException {
		OnePassLogger.d(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
		if (commandType == null) {
			OnePassLogger.e(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
			OnePassLogger.d(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
			throw new TlvException(StringCodec.decode(""));
		}

		if (payload == null) {
			OnePassLogger.e(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
			OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
			throw new TlvException(LogTextCodec.decode(""));
		}

		if (signature == null) {
			OnePassLogger.e(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
			OnePassLogger.d(TAG, StringCodec.decode(""), LogTextCodec.decode(""));
			throw new TlvException(StringCodec.decode(""));
		}

		OnePassLogger.d(TAG, LogTextCodec.decode(""), StringCodec.decode(""));
		return true;
	}

	public Byte getCommandType() {
		return commandType;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setExtra(byte[] extra) {
		this.extra = extra;
	}

	/**
	 * Accepts null; a null commandType is rejected only later, when serialize calls validate.
	 */
	public void setCommandType(Byte value) {
		commandType = value;
	}
}
