package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.oms.asm.store.StoreMessages;

/**
 * Minimal DER TLV parser that walks nested SEQUENCE structures and keeps the
 * content bytes of the primitive elements it reads.
 */
public class TlvParser2 {

	/** DER reader used for low-level header and content extraction. */
	public BerCodec reader = new BerCodec();

	/** Content bytes read by {@link #readBitString}. */
	byte bufferW[] = null;

	/** Content bytes read by {@link #readOctetString}. */
	byte bufferE[] = null;

	/** IA5String content bytes when the element carries a 0x16 (IA5String) tag. */
	byte bufferI[] = null;

	int totalLength;

	/**
	 * Computes the total TLV-encoded length of the SEQUENCE structure starting
	 * at the beginning of {@code der}.
	 */
	public TlvParser2(byte[] der) throws CryptoException {
		this.totalLength = getSequenceLength(der, 0);
	}

	/**
	 * Returns the total TLV byte length of a SEQUENCE at {@code startOffset}.
	 * Iterates sub-elements by calling {@link #getElementLength} until the
	 * accumulated length reaches the declared SEQUENCE length.
	 */
	public int getSequenceLength(byte[] der, int startOffset) throws CryptoException {
		ParseResult tlv = reader.readHeader(der, startOffset);
		int seqLen = tlv.valueSize;
		int pos = startOffset + tlv.headerSize;
		int relLen;
		do {
			pos += getElementLength(der, pos);
			if (pos < 0) {
				throw new CryptoException(MessageTextCodec.decodeString(""));
			}
			relLen = pos - startOffset;
		} while (relLen < tlv.headerSize + seqLen);
		return relLen;
	}

	/**
	 * Decodes the value bytes of a primitive element at {@code offset}
	 * and stores them in {@code bufferE}.
	 *
	 * @return the header size reported by the reader
	 */
	public int readOctetString(byte[] der, int offset) throws CryptoException {
		ParseResult tlv = reader.readContent(der, offset);
		int valueLen = tlv.valueSize;
		bufferE = new byte[valueLen];
		System.arraycopy(tlv.bytes, 0, bufferE, 0, valueLen);
		return tlv.headerSize;
	}

	/**
	 * Skips one constructed element at {@code offset}: its header, a primitive
	 * element read by {@link #readOctetString} and a following element read by
	 * {@link #readElementLength}.
	 *
	 * @return the number of bytes consumed
	 */
	public int skipElement(byte[] der, int offset) throws CryptoException {
		int bytesRead = reader.readHeader(der, offset).headerSize;
		bytesRead += offset;
		bytesRead += readOctetString(der, bytesRead);
		bytesRead += readElementLength(der, bytesRead);
		return bytesRead - offset;
	}

	/**
	 * Inspects the element tag at {@code offset} and, for IA5String
	 * (0x16), reads its content into {@code bufferI}. For SEQUENCE (0x30),
	 * advances past the full header + value.
	 */
	public int readElementLength(byte[] der, int offset) throws CryptoException {
		int tag = reader.getTag(der[offset]);
		int nextOffset;
		if (tag == 22) { // IA5String — extract content immediately
			ParseResult tlv = reader.readValue(der, offset);
			int valueLen = tlv.valueSize;
			bufferI = new byte[valueLen];
			System.arraycopy(tlv.bytes, 0, bufferI, 0, valueLen);
			nextOffset = tlv.headerSize + offset;
		} else if (tag == 48) { // SEQUENCE — skip header and value
			ParseResult tlv = reader.readHeader(der, offset);
			int valueLen = tlv.valueSize;
			nextOffset = tlv.headerSize + offset;
			nextOffset += valueLen;
		} else {
			throw new CryptoException(MessageTextCodec.decodeString(""));
		}
		return nextOffset - offset;
	}

	/**
	 * Returns the total byte length of the element at {@code offset}: its
	 * header, the primitive element read by {@link #readBitString} and, if the
	 * declared length is not yet reached, the nested elements that follow.
	 */
	public int getElementLength(byte[] der, int offset) throws CryptoException {
		ParseResult tlv = reader.readHeader(der, offset);
		int valueLen = tlv.valueSize;
		int nextOffset = tlv.headerSize + offset;
		nextOffset += readBitString(der, nextOffset);
		int totalLen = nextOffset - offset;
		if (totalLen >= valueLen + tlv.headerSize) {
			return totalLen;
		}
		// The element continues with a nested structure; walk its sub-elements.
		// The end check combines the nested header size with the outer value length.
		tlv = reader.readHeader(der, nextOffset);
		int elemOffset = nextOffset + tlv.headerSize;
		do {
			elemOffset += skipElement(der, elemOffset);
			if (elemOffset < 0) {
				throw new CryptoException(StoreMessages.decode(""));
			}
			totalLen = elemOffset - offset;
		} while (totalLen < valueLen + tlv.headerSize);
		return totalLen;
	}

	/**
	 * Decodes the content of a primitive element at {@code offset} and
	 * stores it in {@code bufferW}.
	 *
	 * @return the header size reported by the reader
	 */
	public int readBitString(byte[] der, int offset) throws CryptoException {
		ParseResult tlv = reader.readContent(der, offset);
		int valueLen = tlv.valueSize;
		bufferW = new byte[valueLen];
		System.arraycopy(tlv.bytes, 0, bufferW, 0, valueLen);
		return tlv.headerSize;
	}
}
