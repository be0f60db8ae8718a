/*
 * Encodes and decodes a tag-length-value response. The outer tag 13827 group holds a status TLV
 * (tag 10248, two-byte value), followed, when the status is zero, by either a run of tag 14338
 * entries or one tag 10255 payload. parse checks each header and length against the byte array and
 * fills a new instance through its setters. toBytes runs validate through computeLength, sizes the
 * buffer from it and writes the same layout back. Index errors while reading or writing are
 * rethrown as ProtocolException2.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.util.ObjectsUtil;
import com.priretec.fido.error.ProtocolException2;
import com.priretec.fido.v.u.DataBlock;
import com.priretec.fido.core.tlv.TlvParser;
import com.priretec.fido.core.util.ByteBufferUtil;
import com.priretec.fido.core.util.ByteSlicer;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.utility.LogTextCodec;
import com.dalleria.oms.auth.utility.crypto.MessageTextCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignCmdResponse {
	private static final String TAG = "SignCmdResp";

	/**
	 * Payload form of the body; when status is zero, validate requires exactly one of this and
	 * entries to be set.
	 */
	private DataBlock payload;
	/**
	 * Holds only the payload bytes that parse sliced out, not the whole message; toBytes
	 * serializes payload again instead of reading this.
	 */
	private byte[] raw;
	private TlvEntry[] entries;
	/**
	 * Boxed so that validate can tell an unset status (null) from a zero status.
	 */
	private Short status;

	/**
	 * Walks from the last character backward in pairs, XORing the later one of each pair with 0x41
	 * and the earlier one with 0x18, then reverses the builder to restore the order; for three
	 * characters, indexes 2, 1 and 0 get 0x41, 0x18 and 0x41.
	 */
	public static String decodeText(String str) {
		StringBuilder sb = new StringBuilder();
        char[] chars = str.toCharArray();
        
        // Characters are XORed with two alternating keys, counted from the end.
        for (int i = chars.length - 1; i >= 0; i = i - 2) {            
            char c = chars[i];

            sb.append((char) (c ^ 0x41));
            
            // With an odd length the first character has no partner, so the loop stops here.
            if(i-1 <0) {
            	break;
            }
            
            c = chars[i-1];
            sb.append((char) (c ^ 0x18));
        }
        
        return sb.reverse().toString();
	}

	public short getStatus() {
		return status;
	}

	/**
	 * Sizes the array with computeLength, which also validates, then writes the headers and the
	 * body at fixed offsets.
	 */
	public byte[] toBytes() throws ProtocolException2 {
		OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

		try {
			short encodedLength = computeLength();

			byte[] encoded = new byte[encodedLength];

			// The outer length counts everything after its own four header bytes, so a 34-byte
			// message carries 30.
			ByteBufferUtil.putTag((short) 13827, encoded, 0);
			ByteBufferUtil.putLength((short) (encodedLength - 4), encoded, 2);

			// The status TLV fills bytes 4 to 9, so the body always starts at byte 10.
			ByteBufferUtil.putTag((short) 10248, encoded, 4);
			ByteBufferUtil.putLength((short) 2, encoded, 6);
			ByteBufferUtil.putShort(status.shortValue(), encoded, 8);

			// An error response is only the ten header and status bytes, matching computeLength's
			// early return.
			if (status.shortValue() != 0) {
				OnePassLogger.w(TAG, LogTextCodec.decode(""), MessageTextCodec.decode("") + status);
				OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				return encoded;
			}

			int offset;
			int i;
			if (entries != null) {

				// Entries are copied back to back from byte 10, each serialized with its own
				// header.
				offset = 10;
				for (i = 0; i < entries.length; ++i) {
					byte[] rawEntry = entries[i].serialize();
					ByteBufferUtil.putBytes(rawEntry, encoded, offset);
					offset += rawEntry.length;
				}
			} else {
				byte[] rawPayload = payload.serialize();

				// Payload header at byte 10, its bytes from byte 14.
				ByteBufferUtil.putTag((short) 10255, encoded, 10);
				ByteBufferUtil.putLength((short) rawPayload.length, encoded, 12);
				ByteBufferUtil.putBytes(rawPayload, encoded, 14);

				offset = 14 + rawPayload.length;
			}

			// Catches serialized bytes that come out shorter than computeLength predicted; longer
			// output overruns the array and reaches the catch below.
			if (offset != encodedLength) {
				OnePassLogger.e(TAG, LogTextCodec.decode(""),
						MessageTextCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				throw new ProtocolException2(LogTextCodec.decode(""));
			}
			OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
			return encoded;
		} catch (IndexOutOfBoundsException e) {
			OnePassLogger.e(TAG, MessageTextCodec.decode(""), LogTextCodec.decode("")
					+ e.getMessage());
			OnePassLogger.e(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));

			OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
			throw new ProtocolException2(MessageTextCodec.decode(""));
		}
	}

	@Override
	public String toString() {
		return LogTextCodec.decode("") + status + MessageTextCodec.decode("") + Arrays.toString(entries)
				+ LogTextCodec.decode("") + payload + MessageTextCodec.decode("") + Arrays.toString(raw)
				+ LogTextCodec.decode("");
	}

	/**
	 * Reads the outer header, the status TLV, then one of the two body forms, and requires the
	 * last read to end exactly at the array end.
	 */
	public static SignCmdResponse parse(byte[] raw) throws ProtocolException2 {
		OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

		try {
			SignCmdResponse res = new SignCmdResponse();

			if (raw == null) {
				OnePassLogger.e(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				throw new ProtocolException2();
			}

			short type = ByteBufferUtil.getTag(raw, 0);
			if (type != 13827) {
				OnePassLogger.e(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				throw new ProtocolException2(LogTextCodec.decode(""));
			}

			short groupLength = ByteBufferUtil.getLength(raw, 2);
			// The outer length must cover the rest of the array exactly; a 30-byte array needs a
			// length field of 26.
			if (4 + groupLength != raw.length) {
				OnePassLogger.e(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
				OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));

				throw new ProtocolException2(MessageTextCodec.decode(""));
			}

			int offset = 4;

			type = ByteBufferUtil.getTag(raw, offset);
			if (type != 10248) {
				OnePassLogger.e(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

				throw new ProtocolException2(LogTextCodec.decode(""));
			}

			short statusLength = ByteBufferUtil.getLength(raw, offset + 2);
			if (statusLength != 2) {
				OnePassLogger.e(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
				OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));

				throw new ProtocolException2(MessageTextCodec.decode(""));
			}

			short status = ByteBufferUtil.getShort(raw, offset + 4);
			res.setStatus(status);

			// Skips the four-byte status header and its two-byte value, leaving offset at 10.
			offset += statusLength + 4;

			// A nonzero status returns at once, so any bytes after the status TLV are not checked.
			if (status != 0) {
				OnePassLogger.w(TAG, LogTextCodec.decode(""), MessageTextCodec.decode("") + status);
				OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				return res;
			}
			type = ByteBufferUtil.getTag(raw, offset);

			if (type == 14338) {

				// Sets the same value of 10 again, so the loop starts at the first entry header.
				offset = 4 + statusLength + 4;

				List<TlvEntry> entries = new ArrayList<TlvEntry>();
				do {
					// Each entry is sliced with its header; a length field of 5 takes 9 bytes and
					// moves offset from 10 to 19.
					short encodedKeyHandleLength = ByteBufferUtil.getLength(raw, offset + 2);

					byte[] encodedEntry = ByteSlicer.slice(raw, offset, 4
							+ encodedKeyHandleLength);

					entries.add(TlvEntry.parse(encodedEntry));

					// The loop stops at the array end or at a header with a different tag, which
					// then fails the final length check.
					offset += 4 + encodedKeyHandleLength;
				} while (offset != raw.length && ByteBufferUtil.getTag(raw, offset) == 14338);

				res.setEntries((entries.toArray(new TlvEntry[0])));
			} else if (type == 10255) {

				// The payload bytes are parsed by TlvParser and also kept as raw.
				short payloadLength = ByteBufferUtil.getLength(raw, offset + 2);

				byte[] rawPayload = ByteSlicer.slice(raw, offset + 4, payloadLength);

				TlvParser parser = new TlvParser();
				res.setPayload(parser.parse(rawPayload));
				res.setRaw(rawPayload);

				offset += 4 + rawPayload.length;
			} else {
				OnePassLogger.e(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

				throw new ProtocolException2(LogTextCodec.decode(""));
			}

			// Rejects trailing bytes, or a body whose lengths do not add up to the array size.
			if (offset != raw.length) {
				OnePassLogger.e(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
				OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));

				throw new ProtocolException2(MessageTextCodec.decode(""));
			}

			OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			return res;
		} catch (IndexOutOfBoundsException e) {
			OnePassLogger.e(TAG, LogTextCodec.decode(""), MessageTextCodec.decode("")
					+ e.getMessage());
			OnePassLogger.e(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

			OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			throw new ProtocolException2(LogTextCodec.decode(""));
		}
	}

	/**
	 * Starts from 2, adds 4 plus two bytes and the data length for each entry's key handle and app
	 * data, and adds 4 plus the serialized size for a payload. One entry with a 3-byte key handle
	 * and 5-byte app data gives 2 + 4 + 5 + 7 = 18.
	 */
	public short getEncodedLength() {
		OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

		int length = 2;

		if (entries != null) {
			length += 4;
			for (int i = 0; i < entries.length; ++i) {
				length += 2 + entries[i].getKeyHandle().length;
				length += 2 + entries[i].getAppData().length;
			}
		}

		if (payload != null) {
			short payloadLength = 0;
			try {
				payloadLength = (short) payload.serialize().length;
			} catch (ProtocolException2 e) {
				OnePassLogger.e(TAG, LogTextCodec.decode(""), MessageTextCodec.decode("") + e.getMessage());
				OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

				// Returns 0 if the payload cannot be serialized.
				return 0;
			}
			length += 4 + payloadLength;
		}

		OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
		return (short) length;
	}

	/**
	 * Counts 4 outer header bytes plus 6 status bytes, then the body; a payload of encoded length
	 * 20 gives 10 + 4 + 20 = 34.
	 */
	private short computeLength() throws ProtocolException2 {
		OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));

		try {
			validate();
		} catch (ProtocolException2 ex) {
			OnePassLogger.e(TAG, MessageTextCodec.decode(""), LogTextCodec.decode("") + ex.getMessage());
			OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
			throw ex;
		}

		int length = 0;
		/*
		 * TLV header length
		 */
		short headLength = 4;
		/*
		 * status TLV length
		 */
		short statusLength = (short) (headLength + 2);
		length += headLength + statusLength;

		/*
		 * status 값이 0이 아닌 경우 에러에 대한 응답이므로 아래 코드 수행하지 않음.
		 */
		if (status.shortValue() != 0) {
			OnePassLogger.w(TAG, MessageTextCodec.decode(""), LogTextCodec.decode("") + status);
			OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
			// An error status returns 10 and ignores any entries or payload.
			return (short) length;
		}

		if (entries != null) {
			for (int i = 0; i < entries.length; ++i) {
				// Each entry's encodedSize must include its own header, since toBytes writes no
				// separate header for entries.
				length += entries[i].encodedSize();
			}
		} else {
			length += headLength + payload.encodedLength();
		}
		OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));

		return (short) length;
	}

	/**
	 * Requires a status and, only when it is zero, exactly one of entries and payload; it never
	 * returns false, it only throws.
	 */
	boolean validate() throws ProtocolException2 {
		OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));

		if (status == null) {
			OnePassLogger.e(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
			OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
			throw new ProtocolException2(MessageTextCodec.decode(""));
		}
		/*
		 * status 값이 0이 아닌 경우 에러에 대한 응답이므로 payload를 체크하지 않음.
		 */
		if (status.shortValue() != 0) {
			OnePassLogger.w(TAG, LogTextCodec.decode(""), MessageTextCodec.decode("")
					+ status);
			OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			return true;
		}

		// Both forms at once would make the body ambiguous, since toBytes writes only the entries.
		if (entries != null && payload != null) {
			OnePassLogger.e(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			throw new ProtocolException2(LogTextCodec.decode(""));
		}

		if (entries == null && payload == null) {
			OnePassLogger.e(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
			OnePassLogger.d(TAG, MessageTextCodec.decode(""), LogTextCodec.decode(""));
			throw new ProtocolException2(MessageTextCodec.decode(""));
		}
		OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

		return true;
	}
	/**
	 * Compares status first, then the body form that this instance carries.
	 */
	public boolean matches(SignCmdResponse other) {
		OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

		if (other == null) {
			OnePassLogger.w(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			return false;
		}

		// Reading the other side's status unboxes it, so other must have a status set.
		if (!ObjectsUtil.equalsShort(status, Short.valueOf(other.getStatus()))) {
			OnePassLogger.w(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			return false;
		}

		// When this side has entries, the payloads are not compared; otherwise a null payload
		// matches only a null payload on the other side.
		if (entries != null) {
			if (!ObjectsUtil.equalsObjectArrays(entries, other.getEntries())) {
				OnePassLogger.w(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
				return false;
			}
		} else if (payload == null ? other.getPayload() != null : !payload.matchesFields(other.getPayload())) {
			OnePassLogger.w(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));
			return false;
		}
		OnePassLogger.d(TAG, LogTextCodec.decode(""), MessageTextCodec.decode(""));

		return true;
	}

	public DataBlock getPayload() {
		return payload;
	}

	public byte[] getRaw() {
		return raw;
	}

	public TlvEntry[] getEntries() {
		return entries;
	}

	public void setPayload(DataBlock payload) {
		this.payload = payload;
	}

	/**
	 * Package-private, because raw is meant to come from parse rather than from callers.
	 */
	void setRaw(byte[] raw) {
		this.raw = raw;
	}

	public void setStatus(short status) {
		this.status = Short.valueOf(status);
	}

	public void setEntries(TlvEntry[] entries) {
		this.entries = entries;
	}

	/**
	 * Same as decodeText.
	 */
	public static String decode(String s) {
		return decodeText(s);
	}
}
