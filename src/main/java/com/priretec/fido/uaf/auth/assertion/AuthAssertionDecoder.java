/*
 * Decodes a byte array of nested tag-length-value elements into an AuthAssertion. Each element is
 * a 2-byte tag at idx, a 2-byte length at idx + 2 and that many content bytes from idx + 4. decode
 * checks the outer tag, then parseElement hands each child to a parse method by its tag, and
 * container parsers call parseElement again on their own contents, passing their tag as the
 * parent. Every parser returns the bytes it consumed, header included, so callers advance their
 * offset by that amount. tagTable is shared by all these calls: it records which tags were already
 * parsed, so duplicates can be rejected and required tags checked at the end.
 */
package com.priretec.fido.uaf.auth.assertion;

import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.error.TagFlags;
import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.priretec.fido.uaf.processor.RegReq;
import com.priretec.fido.uaf.util.TLVHelper;

import java.util.Hashtable;

/**
 * Keeps per-decode state in tagTable, so two decode calls running at once on one instance would
 * share and reset the same table.
 */
public class AuthAssertionDecoder {

	/**
	 * Maps each tracked tag to whether it has been parsed in the current decode; initTagTable sets
	 * every key the parsers look up to false, so get always finds the key.
	 */
	private Hashtable<Short, Boolean> tagTable;

	/**
	 * Leaf parsers share one pattern: reject a second occurrence of the tag, reject a wrong
	 * parent, copy len bytes from idx + 4, mark the tag seen and return len + 4. For example, a
	 * 32-byte key ID at idx 40 is read from bytes 44 to 75, and the method returns 36.
	 */
	private int parseKeyId(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 11785)) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		if (parentTag != 15876) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		short len = TLVHelper.readLength(data, idx + 2);
		authAssertion.setKeyId(TLVHelper.readBytes(data, idx + 4, len));
		tagTable.put((short) 11785, true);
		return len + 4;
	}

	private int parseTrContentHash(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 11792)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (parentTag != 15876) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		short len = TLVHelper.readLength(data, idx + 2);
		authAssertion.setTrContentHash(TLVHelper.readBytes(data, idx + 4, len));
		tagTable.put((short) 11792, true);
		return len + 4;
	}

	private int parseFinalChallenge(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 11786)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (parentTag != 15876) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		short len = TLVHelper.readLength(data, idx + 2);
		authAssertion.setFinalChallenge(TLVHelper.readBytes(data, idx + 4, len));
		tagTable.put((short) 11786, true);
		return len + 4;
	}

	private int parseAuthnrNonce(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 11791)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (parentTag != 15876) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		short len = TLVHelper.readLength(data, idx + 2);
		authAssertion.setAuthnrNonce(TLVHelper.readBytes(data, idx + 4, len));
		tagTable.put((short) 11791, true);
		return len + 4;
	}

	/**
	 * Unlike the fields inside the signed data, the signature must sit directly under the outer
	 * 15874 element that decode opens.
	 */
	private int parseSignature(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 11782)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (parentTag != 15874) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		short len = TLVHelper.readLength(data, idx + 2);
		authAssertion.setSignature(TLVHelper.readBytes(data, idx + 4, len));
		tagTable.put((short) 11782, true);
		return len + 4;
	}

	/**
	 * Parses its children with 15876 as their parent, which most field parsers require, and marks
	 * itself seen only after every child succeeds.
	 */
	private int parseSignedData(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 15876)) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		if (parentTag != 15874) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		short len = TLVHelper.readLength(data, idx + 2);
		int readLen = 0;
		int offset = idx + 4;
		// Each child's consumed length moves the offset on. If the children overrun the declared
		// length, for example children of 6 and 8 bytes inside a length of 10, readLen ends at 14
		// and the check below throws.
		while (readLen < len) {
			int subReadLen = parseElement(authAssertion, data, offset,
					(short) 15876);
			readLen += subReadLen;
			offset += subReadLen;
		}
		if (readLen != len) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		tagTable.put((short) 15876, true);
		// the signed data is the whole element, header included
		authAssertion.setSignedData(TLVHelper.readBytes(data, idx, len + 4));
		return len + 4;
	}

	/**
	 * Uses the same loop as the signed data, passing 11796 as the children's parent; it checks no
	 * parent tag of its own.
	 */
	private int parseTagList(AuthAssertion authAssertion, byte[] data, int idx,
			short parentTag) throws AuthException {

		if (tagTable.get((short) 11796)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}

		short len = TLVHelper.readLength(data, idx + 2);
		int readLen = 0;
		int offset = idx + 4;
		while (readLen < len) {
			int subReadLen = parseElement(authAssertion, data, offset,
					(short) 11796);
			readLen += subReadLen;
			offset += subReadLen;
		}
		if (readLen != len) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		tagTable.put((short) 11796, true);
		return len + 4;
	}

	private int parseCounter(AuthAssertion authAssertion, byte[] data, int idx,
			short parentTag) throws AuthException {

		if (tagTable.get((short) 11789)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (parentTag != 15876) {
			throw new AuthException(
					RegReq.decodeString(""));
		}

		// The counter must be exactly 4 bytes, read as one int at idx + 4, so a valid element
		// always consumes 8 bytes.
		short len = TLVHelper.readLength(data, idx + 2);
		if (len != 4) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		authAssertion.setSignCounter(TLVHelper.readInt(data, idx + 4));
		tagTable.put((short) 11789, true);
		return len + 4;
	}

	private int parseAssertionInfo(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 11790)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (parentTag != 15876) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		// The five content bytes split into a 2-byte version at idx + 4, a 1-byte authentication
		// mode at idx + 6 and a 2-byte algorithm and encoding value at idx + 7. decode later
		// checks the mode against the transaction content hash.
		short len = TLVHelper.readLength(data, idx + 2);
		if (len != 5) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		authAssertion.setAuthenticatorVersion(TLVHelper
				.readShort(data, idx + 4));
		authAssertion.setAuthenticationMode(data[idx + 6]);
		authAssertion.setSignatureAlgAndEncoding(TLVHelper
				.readShort(data, idx + 7));
		tagTable.put((short) 11790, true);
		return len + 4;
	}

	/**
	 * Container whose children see 4516 as their parent, which is the only parent parseBioId
	 * accepts.
	 */
	private int parseRepeatedList(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 4516)) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		short len = TLVHelper.readLength(data, idx + 2);
		int readLen = 0;
		int offset = idx + 4;
		while (readLen < len) {
			int subReadLen = parseElement(authAssertion, data, offset,
					(short) 4516);
			readLen += subReadLen;
			offset += subReadLen;
		}
		if (readLen != len) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		tagTable.put((short) 4516, true);
		return len + 4;
	}

	/**
	 * Container whose children are parsed with 15890 as their parent, so any child parser that
	 * insists on 15876, 15874 or 4516 rejects them.
	 */
	private int parseNestedList(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 15890)) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		short len = TLVHelper.readLength(data, idx + 2);
		int readLen = 0;
		int offset = idx + 4;
		while (readLen < len) {
			int subReadLen = parseElement(authAssertion, data, offset,
					(short) 15890);
			readLen += subReadLen;
			offset += subReadLen;
		}
		if (readLen != len) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		tagTable.put((short) 15890, true);
		return len + 4;
	}

	private int parseAaid(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (tagTable.get((short) 11787)) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		if (parentTag != 15876) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}

		// The AAID must be exactly 9 bytes, so a valid element consumes 13.
		int len = TLVHelper.readLength(data, idx + 2);
		if (len != 9) {
			throw new AuthException(
					RegReq.decodeString(""));
		}
		authAssertion.setAAID(TLVHelper.readBytes(data, idx + 4, len));
		tagTable.put((short) 11787, true);
		return len + 4;
	}

	private int parseBioId(AuthAssertion authAssertion, byte[] data,
			int idx, short parentTag) throws AuthException {

		if (parentTag != 4516) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}

		// The bytes are read and the length is returned even when an earlier bio ID was already
		// kept, so the offset still moves past a skipped one.
		int len = TLVHelper.readLength(data, idx + 2);
		byte[] bioCDS = TLVHelper.readBytes(data, idx + 4, len);
		// only the first occurrence is kept, later ones are skipped
		if (!tagTable.get((short) 421)) {
			authAssertion.setBioId(bioCDS);
			tagTable.put((short) 421, true);
		}
		return len + 4;
	}

	/**
	 * Checks that the header and declared contents fit in data before reading the tag, then picks
	 * a parser by tag. Tags for which TagFlags.isBit12Set is true go through the first switch, and
	 * all others go through the second.
	 */
	private int parseElement(AuthAssertion authAssertion, byte[] data, int idx,
			short parentTag) throws AuthException {

		int readLen = 0;
		checkElementBounds(data, idx);
		short tag = TLVHelper.readTag(data, idx);
		if (TagFlags.isBit12Set(tag)) {
			switch (tag) {
			case 4516:
				readLen = parseRepeatedList(authAssertion, data, idx, parentTag);
				break;
			case 15876:
				readLen = parseSignedData(authAssertion, data, idx, parentTag);
				break;
			case 15889:
				// This tag is rejected wherever it appears.
				throw new AuthException(RegReq.decodeString(""));
			case 15890:
				readLen = parseNestedList(authAssertion, data, idx, parentTag);
				break;
			default:
				// Tags with no case here are skipped or rejected by rejectUnknownTag, using their
				// declared length.
				return rejectUnknownTag(tag, TLVHelper.readLength(data, idx + 2));
			}
		} else {
			switch (tag) {
			// Tags 420 and 11795 are stepped over by length and never marked in tagTable, so they
			// may repeat.
			case 420:
				// contents ignored
				return TLVHelper.readLength(data, idx + 2) + 4;
			case 421:
				readLen = parseBioId(authAssertion, data, idx, parentTag);
				break;
			case 11782:
				readLen = parseSignature(authAssertion, data, idx, parentTag);
				break;
			case 11795:
				// contents ignored
				return TLVHelper.readLength(data, idx + 2) + 4;
			case 11796:
				readLen = parseTagList(authAssertion, data, idx, parentTag);
				break;
			case 11785:
				readLen = parseKeyId(authAssertion, data, idx, parentTag);
				break;
			case 11786:
				readLen = parseFinalChallenge(authAssertion, data, idx, parentTag);
				break;
			case 11787:
				readLen = parseAaid(authAssertion, data, idx, parentTag);
				break;
			case 11789:
				readLen = parseCounter(authAssertion, data, idx, parentTag);
				break;
			case 11790:
				readLen = parseAssertionInfo(authAssertion, data, idx, parentTag);
				break;
			case 11791:
				readLen = parseAuthnrNonce(authAssertion, data, idx, parentTag);
				break;
			case 11792:
				readLen = parseTrContentHash(authAssertion, data, idx, parentTag);
				break;
			default:
				return rejectUnknownTag(tag, TLVHelper.readLength(data, idx + 2));
			}
		}
		return readLen;
	}

	/**
	 * The data must begin with an element tagged 15874, and its contents are parsed as children
	 * with that tag as their parent.
	 */
	public AuthAssertion decode(byte[] data) throws AuthException {
		AuthAssertion authAssertion = new AuthAssertion();
		int readLen = 0;
		checkElementBounds(data, 0);
		short tag = TLVHelper.readTag(data, 0);
		if (tag != 15874)
			throw new AuthException(
					MetadataStatement.decodeString(""));
		// Resetting here makes each decode start with no tags seen; the parsers rely on the table
		// already existing.
		initTagTable();
		short len = TLVHelper.readLength(data, 2);
		int offset = 4;
		while (readLen < len) {
			int subReadLen = parseElement(authAssertion, data, offset,
					(short) 15874);
			readLen += subReadLen;
			offset += subReadLen;
		}
		// Bytes after the outer element's declared length are never read.
		if (readLen != len) {
			throw new AuthException(RegReq.decodeString(""));
		}
		// Runs only after the whole tree is parsed, because the required fields may appear in any
		// order.
		checkRequiredTags();
		// Mode 1 must not carry a transaction content hash and mode 2 must carry one; any other
		// mode value skips this check.
		if(authAssertion.getAuthenticationMode() == 1 && authAssertion.getTrContentHash() != null){
			throw new AuthException(MetadataStatement.decodeString(""));
		} else if(authAssertion.getAuthenticationMode() == 2 && authAssertion.getTrContentHash() == null){
			throw new AuthException(
					RegReq.decodeString(""));
		}
		return authAssertion;
	}

	private void initTagTable() {
		tagTable = new Hashtable<Short, Boolean>();
		tagTable.put((short) 15876, false);
		tagTable.put((short) 11787, false);
		tagTable.put((short) 11790, false);
		tagTable.put((short) 11791, false);
		tagTable.put((short) 11786, false);
		tagTable.put((short) 11785, false);
		tagTable.put((short) 11792, false);
		tagTable.put((short) 11789, false);
		tagTable.put((short) 11782, false);
		tagTable.put((short) 15890, false);
		tagTable.put((short) 11796, false);
		tagTable.put((short) 4516, false);
		tagTable.put((short) 421, false);
	}

	// the element header and its declared contents must lie within the data
	private void checkElementBounds(byte[] data, int idx) throws AuthException {
		// At least 4 header bytes must remain from idx, so for 20 bytes of data the largest
		// accepted idx is 16.
		if (idx < 0 || idx > data.length - 4) {
			throw new AuthException(RegReq.decodeString(""));
		}
		short len = TLVHelper.readLength(data, idx + 2);
		// A negative length, which is possible because readLength returns a short, is rejected, as
		// is one longer than what follows the header. With 20 bytes and idx 10, the length may be
		// at most 6.
		if (len < 0 || len > data.length - idx - 4) {
			throw new AuthException(RegReq.decodeString(""));
		}
	}

	// unknown tags are skipped unless they are critical
	private int rejectUnknownTag(short tag, short len) throws AuthException {
		// Tags for which TagFlags.isBit13Set is true abort the decode, with the tag number in the
		// message. Other tags return len + 4 so the caller steps over them.
		if (TagFlags.isBit13Set(tag)) {
			throw new AuthException(RegReq.decodeString("") + tag
					+ MetadataStatement.decodeString(""));
		}
		return len + 4;
	}

	/**
	 * Requires the signed data and, inside it, the AAID, assertion info, nonce, final challenge,
	 * key ID and counter, plus the signature. The transaction content hash, tag list, the two
	 * lists and the bio ID are not required here.
	 */
	private void checkRequiredTags() throws AuthException {
		if (!tagTable.get((short) 15876)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (!tagTable.get((short) 11787)) {
			throw new AuthException(RegReq.decodeString(""));
		}
		if (!tagTable.get((short) 11790)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (!tagTable.get((short) 11791)) {
			throw new AuthException(RegReq.decodeString(""));
		}
		if (!tagTable.get((short) 11786)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (!tagTable.get((short) 11785)) {
			throw new AuthException(RegReq.decodeString(""));
		}
		if (!tagTable.get((short) 11789)) {
			throw new AuthException(
					MetadataStatement.decodeString(""));
		}
		if (!tagTable.get((short) 11782)) {
			throw new AuthException(RegReq.decodeString(""));
		}

	}
}
