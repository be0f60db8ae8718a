/*
 * Parses a BER-style container whose body is a run of tagged elements, each identified by a fixed
 * tag byte sequence from CryptoConstants. The constructor runs parseFields, which reads the outer
 * header and then calls parseField once per element until the declared length is used up. Each
 * parseField call fills at most one public field with a fresh copy of the element's value. A tag
 * that appears twice overwrites the earlier copy. Fields whose tag never appears stay null.
 */
package com.dalleria.oms.auth.utility.crypto;

public class TlvParser {
	/**
	 * Shared by every parse step; all header, flag and value reads go through this codec.
	 */
	public BerCodec reader = new BerCodec();
	/**
	 * Built from the raw value bytes of the key-info element; stays null if that element is
	 * absent.
	 */
	TlvParser2 keyInfo = null;
	public byte[] nonce = null;
	public byte[] signature = null;
	public byte[] salt = null;
	public byte[] extra = null;
	public byte[] payload = null;
	public byte[] padding = null;
	public byte[] dataBlob = null;
	/**
	 * Set from the found result of readFlag when a 0x01 byte follows the salt tag; prefixedAlt
	 * does the same for the key-info tag. Both stay false when no flag byte is present.
	 */
	boolean prefixed = false;
	boolean prefixedAlt = false;

	/**
	 * Total bytes consumed from the constructor's offset, outer header included.
	 */
	int length;

	/**
	 * Instantiates a new tlv parser.
	 *
	 * @param data   the data
	 * @param offset the offset
	 * @throws CryptoException the crypto exception
	 */
	public TlvParser(byte[] data, int offset) throws CryptoException {

		// The whole structure is parsed eagerly, so a malformed element fails construction with a
		// CryptoException.
		this.length = parseFields(data, offset);
	}

	/**
	 * Xor decode.
	 *
	 * @param str the str
	 * @return the string
	 */
	public static String xorDecode(String str) {
		char[] chars = new char[str.length()];
		// Walks from the last character backwards in pairs: the character at i is XORed with 114
		// and the one before it with 58. For length 4, indices 3 and 1 use 114 and indices 2 and 0
		// use 58; for length 3, indices 2 and 0 use 114. An empty string yields an empty string.
		for (int i = str.length() - 1; i >= 0; i -= 2) {
			chars[i] = (char) (str.charAt(i) ^ 114);
			if (i - 1 < 0) {
				break;
			}
			chars[i - 1] = (char) (str.charAt(i - 1) ^ 58);
		}
		return new String(chars);
	}

	/**
	 * Parses the fields.
	 *
	 * @param data   the data
	 * @param offset the offset
	 * @return the total length
	 * @throws CryptoException the crypto exception
	 */
	public int parseFields(byte[] data, int offset) throws CryptoException {
		ParseResult hdr = reader.readHeader(data, offset);
		int totalLen = hdr.valueSize;
		// Element parsing starts right after the outer header; totalLen covers only the body.
		int pos = offset + hdr.headerSize;

		// The loop runs at least once, even if the declared body length is zero. It stops once the
		// consumed span reaches the header plus the body; an element that overruns the body is not
		// trimmed.
		do {
			pos += parseField(data, pos);
			// Only a negative position is rejected, which happens if the offsets overflow int.
			if (pos < 0) {
				throw new CryptoException(CipherKey2.decode(""));
			}
		} while (pos - offset < hdr.headerSize + totalLen);

		return pos - offset;
	}

	/**
	 * Parses the field.
	 *
	 * @param data   the data
	 * @param offset the offset
	 * @return the int
	 * @throws CryptoException the crypto exception
	 */
	public int parseField(byte[] data, int offset) throws CryptoException {
		ParseResult hdr = reader.readHeader(data, offset);
		int dataStart = offset + hdr.headerSize;
		// Tag matching begins at the element's value, not at its header.
		int bytesConsumed = dataStart;

		// 주요 태그 확인 및 파싱
		byte[] keyInfoTag = CryptoConstants.KEY_INFO_TAG;

		byte[] nonceTag = CryptoConstants.NONCE_TAG;

		if (reader.compareRange(nonceTag, 0, data, bytesConsumed, nonceTag.length) == 0) {
			int valueStart = bytesConsumed + nonceTag.length;
			ParseResult recResult = reader.readValue(data, valueStart);
			byte[] recBytes = recResult.bytes;
			nonce = new byte[recBytes.length];
			System.arraycopy(recBytes, 0, nonce, 0, recBytes.length);
			// Advances past the tag and then by the headerSize that readValue reports for the
			// value record.
			bytesConsumed = valueStart + recResult.headerSize;
		} else {
			byte[] signatureTag = CryptoConstants.SIGNATURE_TAG;

			if (reader.compareRange(signatureTag, 0, data, bytesConsumed, signatureTag.length) == 0) {
				int valueStart = bytesConsumed + signatureTag.length;
				ParseResult recResult = reader.readValue(data, valueStart);
				byte[] recBytes = recResult.bytes;
				signature = new byte[recBytes.length];
				System.arraycopy(recBytes, 0, signature, 0, recBytes.length);
				bytesConsumed = valueStart + recResult.headerSize;
			} else {
				byte[] saltTag = CryptoConstants.SALT_TAG;
				if (reader.compareRange(saltTag, 0, data, bytesConsumed, saltTag.length) == 0) {
					int valueStart = bytesConsumed + saltTag.length;
					// An optional 0x01 flag record may sit between the tag and the value; readFlag
					// consumes it first.
					if ((data[valueStart] & 0xFF) == 0x01) {
						ParseResult flagResult = reader.readFlag(data, valueStart);
						prefixed = flagResult.found;
						valueStart += flagResult.headerSize;
					}
					ParseResult recResult = reader.readValue(data, valueStart);
					byte[] recBytes = recResult.bytes;
					salt = new byte[recBytes.length];
					System.arraycopy(recBytes, 0, salt, 0, recBytes.length);
					bytesConsumed = valueStart + recResult.headerSize;
				} else {
					if (reader.compareRange(keyInfoTag, 0, data, bytesConsumed, keyInfoTag.length) == 0) {
						int valueStart = bytesConsumed + keyInfoTag.length;
						if ((data[valueStart] & 0xFF) == 0x01) {
							ParseResult flagResult = reader.readFlag(data, valueStart);
							prefixedAlt = flagResult.found;
							valueStart += flagResult.headerSize;
						}
						ParseResult recResult = reader.readValue(data, valueStart);
						byte[] recBytes = recResult.bytes;
						// Unlike the other tags, the value is not copied here; it is handed to
						// TlvParser2.
						keyInfo = new TlvParser2(recBytes);
						bytesConsumed = valueStart + recResult.headerSize;
					} else {
						byte[] extraTag = CryptoConstants.EXTRA_TAG;

						if (reader.compareRange(extraTag, 0, data, bytesConsumed, extraTag.length) == 0) {
							int valueStart;
							// For this tag and the three after it, the 0x01 check is made on the
							// byte at the tag's start, and the tag length is added only
							// afterwards.
							if ((data[bytesConsumed] & 0xFF) == 0x01)
								valueStart = bytesConsumed + reader.readFlag(data, bytesConsumed).headerSize;
							else
								valueStart = bytesConsumed;
							valueStart += extraTag.length; // valueStart에 extraTag 길이 추가
							ParseResult recResult = reader.readValue(data, valueStart);
							byte[] recBytes = recResult.bytes;
							extra = new byte[recBytes.length];
							System.arraycopy(recBytes, 0, extra, 0, recBytes.length);
							bytesConsumed = valueStart + recResult.headerSize;
						} else {
							byte[] payloadTag = CryptoConstants.PAYLOAD_TAG;

							if (reader.compareRange(payloadTag, 0, data, bytesConsumed,
									payloadTag.length) == 0) {
								int valueStart;
								if ((data[bytesConsumed] & 0xFF) == 0x01)
									valueStart = bytesConsumed + reader.readFlag(data, bytesConsumed).headerSize;
								else
									valueStart = bytesConsumed;
								valueStart += payloadTag.length; // valueStart에 payloadTag 길이 추가
								ParseResult recResult = reader.readValue(data, valueStart);
								byte[] recBytes = recResult.bytes;
								payload = new byte[recBytes.length];
								System.arraycopy(recBytes, 0, payload, 0, recBytes.length);
								bytesConsumed = valueStart + recResult.headerSize;
							} else {
								byte[] paddingTag = CryptoConstants.PADDING_TAG;

								if (reader.compareRange(paddingTag, 0, data, bytesConsumed,
										paddingTag.length) == 0) {
									int valueStart;
									if ((data[bytesConsumed] & 0xFF) == 0x01)
										valueStart = bytesConsumed + reader.readFlag(data, bytesConsumed).headerSize;
									else
										valueStart = bytesConsumed;
									valueStart += paddingTag.length; // valueStart에 paddingTag 길이 추가
									ParseResult recResult = reader.readValue(data, valueStart);
									byte[] recBytes = recResult.bytes;
									padding = new byte[recBytes.length];
									System.arraycopy(recBytes, 0, padding, 0, recBytes.length);
									bytesConsumed = valueStart + recResult.headerSize;
								} else {
									byte[] dataTag = CryptoConstants.DATA_TAG;
									// If no known tag matches, the element is skipped by its
									// declared value size, so unknown elements are tolerated.
									if (reader.compareRange(dataTag, 0, data, bytesConsumed, dataTag.length) == 0) {
										int valueStart;
										if ((data[bytesConsumed] & 0xFF) == 0x01)
											valueStart = bytesConsumed + reader.readFlag(data, bytesConsumed).headerSize;
										else
											valueStart = bytesConsumed;
										valueStart += dataTag.length; // valueStart에 dataTag 길이 추가
										ParseResult recResult = reader.readValue(data, valueStart);
										byte[] recBytes = recResult.bytes;
										dataBlob = new byte[recBytes.length];
										System.arraycopy(recBytes, 0, dataBlob, 0, recBytes.length);
										bytesConsumed = valueStart + recResult.headerSize;
									} else
										bytesConsumed += hdr.valueSize;
								}
							}
						}
					}
				}
			}
		}

		// The returned count includes this element's own header, which parseFields adds to its
		// running position.
		return bytesConsumed - offset;
	}

	/**
	 * Delegates to xorDecode with no other processing.
	 */
	public static String decode(String s) {
		return xorDecode(s);
	}
}
