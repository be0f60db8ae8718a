/*
 * Builds and parses the byte messages of a client session. Every outgoing request starts with a
 * 21-byte identity header holding a carrier code and a space-padded phone number. Some requests
 * add a body encrypted with AES-CBC under keys derived from 48 random bytes, and every request
 * then goes through the SecureChannel codec. Replies are unwrapped by the codec and parsed into
 * fields (session key, semicolon-delimited entries, per-type key material, user info) that later
 * calls read. Call order matters: parseResponse or parseHeader must set sessionKey before
 * buildKeyExchange or buildLoginRequest derive keys, and those keys must exist before replies are
 * decrypted or encryptPayload runs.
 */
package com.dalleria.oms.auth.utility.crypto;

import android.content.Context;

import com.priretec.fido.transaction.util.Trans200Req;
import com.dalleria.oms.auth.command.RegisterCmdResp;

public class SecureSession
{
	/**
	 * Length of each public key entry copied out for message types 0x04 and 0x14.
	 */
	private static final int	KEY_SIZE		= 32;			// key entry size
	/**
	 * Matches the SHA-1 output length; it also sizes the padded phone number and each key part.
	 */
	private static final int	DIGEST_SIZE		= 20;			// digest size
	private static final String	EMPTY			= "";

	/**
	 * Server-supplied key bytes stored by parseResponse or parseHeader, then given to CipherKey2
	 * and nativeEmeEncrypt by the two request builders that derive keys.
	 */
	private byte[]			sessionKey;

	/**
	 * Filled by parseKeyMaterial: one entry for types 0x01, 0x02, 0x03 and 0xFF, and keyCount
	 * entries for 0x11 to 0x13; encryptPayload signs with them by index.
	 */
	protected byte[][]		cipherKeys;
	/**
	 * Filled in step with publicKeys for types 0x04 and 0x14; encryptPayload signs with keyParts
	 * when extProt is 128 and with publicKeys otherwise.
	 */
	protected byte[][]		keyParts;
	/**
	 * Count byte read at offset 2 of the decrypted key material for the multi-key types;
	 * encryptPayload loops this many times.
	 */
	protected int			keyCount;
	protected byte[][]		publicKeys;
	/**
	 * Entries split from the field block, each kept without its trailing ';'.
	 */
	protected byte[][]		fieldList;
	/**
	 * First byte of the outer decrypted reply; it selects both the layout parseKeyMaterial reads
	 * and the signing branch in encryptPayload.
	 */
	protected byte			messageType;
	/**
	 * First byte of the decrypted handshake reply; encryptPayload calls signV1 when it is 0x01 and
	 * signV2 for any other value.
	 */
	protected byte			version;
	protected byte[]		serverNonce;
	protected int			entryCount;

	private byte[]			rawFields;
	/**
	 * Last byte of the reply decrypted in parseResponse.
	 */
	private byte			status;
	private int				payloadLength;
	private String			deviceId;
	/**
	 * iv, aesKey and macKey are filled only by deriveKeys; aesEncrypt, decryptBlock and verifyMac
	 * all read them.
	 */
	private byte[]			iv				= new byte[16];
	private byte[]			aesKey			= new byte[16];
	private byte[]			macKey			= new byte[DIGEST_SIZE];
	/**
	 * Outer layer applied to every outgoing request and removed from every reply before the
	 * session fields are parsed.
	 */
	private SecureChannel	codec			= new SecureChannel();

	/**
	 * Set to -102 when encryptPayload fails while signing or checking; read through getLastError.
	 */
	protected int			lastError		= 0;
	byte[]					clientCert;
	byte[]					signature;
	protected byte[]		userInfo;

	/**
	 * Leaves CarrierInfo untouched, so it relies on CarrierInfo already holding a phone number
	 * before any request builder runs.
	 */
	public SecureSession() {
		super();
	}

	/**
	 * Has CarrierInfo load SIM details from the context; buildHeader later reads the phone number
	 * and carrier code back from CarrierInfo.
	 */
	public SecureSession(Context canContext) {
		CarrierInfo.loadSimInfo(canContext);
	}

	/**
	 * Stores the given number in CarrierInfo instead of reading it from the SIM.
	 */
	public SecureSession(String deviceId, Context canContext) {
		CarrierInfo.setPhoneNumber(deviceId, canContext);
	}

	/**
	 * Returns a 20-byte field of spaces with the phone number copied to its start, and stores the
	 * number in deviceId as a side effect. Only lengths 10, 11 and 12 are copied: a 10-byte number
	 * gives 10 digits followed by 10 spaces, while a 9-byte or 13-byte number leaves all 20 bytes
	 * as spaces.
	 */
	private byte[] padDeviceId() {
		deviceId = CarrierInfo.getPhoneNumber();
		byte[] phoneNumberBytes = deviceId.getBytes();
		byte[] paddedPhone = new byte[DIGEST_SIZE];

		for (int i = paddedPhone.length - 1; i >= 0; i--) {
			paddedPhone[i] = 0x20;
		}

		if (phoneNumberBytes.length == 10) {
			System.arraycopy(phoneNumberBytes, 0, paddedPhone, 0, 10);
		} else if (phoneNumberBytes.length == 11) {
			System.arraycopy(phoneNumberBytes, 0, paddedPhone, 0, 11);
		} else if (phoneNumberBytes.length == 12) {
			System.arraycopy(phoneNumberBytes, 0, paddedPhone, 0, 12);
		}

		return paddedPhone;
	}

	/**
	 * First message of the exchange; it carries no identity header and is built entirely by the
	 * codec.
	 */
	protected byte[] buildInitMessage() throws CryptoException {
		return codec.buildHello();
	}

	/**
	 * Decrypts the handshake reply and checks the status byte. It then reads the layout: version
	 * byte, 2-byte big-endian session key length, the key itself, 2-byte field-block length, then
	 * the field block. Returns 0 once parsed, or a negative code for status values 2 to 7.
	 */
	protected int parseResponse(byte[] response) {
		byte[] decrypted = codec.decrypt(response);

		Logger.hexDump(Trans200Req.unscramble(EMPTY), decrypted);

		Logger.debug(RegisterCmdResp.decryptString(EMPTY) + (decrypted.length - 1));
		Logger.debug(Trans200Req.unscramble(EMPTY) + decrypted.length);

		// The status is taken from the last byte before any layout parsing, so an error reply is
		// rejected without its other bytes being read.
		status = decrypted[decrypted.length - 1];

		Logger.debug(RegisterCmdResp.decryptString(EMPTY) + status);

		// Mapping: 2 gives -501, 3 gives -502, 4 gives -504, 5 to 7 give -505 to -507; any other
		// status falls through to parsing.
		switch (status) {
			case 2:
				Logger.debug(Trans200Req.unscramble(EMPTY));
				return -501;

			case 3:
				Logger.debug(RegisterCmdResp.decryptString(EMPTY));
				return -502;

			case 4:
				Logger.debug(Trans200Req.unscramble(EMPTY));
				return -504;

			case 5:
				Logger.debug(RegisterCmdResp.decryptString(EMPTY));
				return -505;

			case 6:
				Logger.debug(Trans200Req.unscramble(EMPTY));
				return -506;

			case 7:
				Logger.debug(RegisterCmdResp.decryptString(EMPTY));
				return -507;
		}

		version = decrypted[0];
		Logger.debug(Trans200Req.unscramble(EMPTY) + version);

		// Big-endian length: bytes 0x01 and 0x02 give 256 + 2 = 258.
		payloadLength = (decrypted[1] & 0xFF) << 8;
		int nBaseIndex = payloadLength + (decrypted[2] & 0xFF);
		payloadLength = nBaseIndex;
		Logger.debug(RegisterCmdResp.decryptString(EMPTY) + nBaseIndex);

		sessionKey = new byte[payloadLength];
		System.arraycopy(decrypted, 3, sessionKey, 0, payloadLength);

		// Skips the version byte and the two length bytes; with a 258-byte key, the field-block
		// length is read at offsets 261 and 262.
		nBaseIndex += 3;
		int fieldLength = (decrypted[nBaseIndex] & 0xFF) << 8;
		fieldLength += (decrypted[nBaseIndex + 1] & 0xFF);

		Logger.debug(Trans200Req.unscramble(EMPTY) + fieldLength);

		// A zero-length field block copies nothing and sets entryCount to 0.
		if (fieldLength != 0) {
			nBaseIndex += 2;
			rawFields = new byte[fieldLength];
			System.arraycopy(decrypted, nBaseIndex, rawFields, 0, fieldLength);
		} else {
			Logger.debug(RegisterCmdResp.decryptString(EMPTY));
		}

		if (fieldLength != 0) {
			// The block starts with a 2-byte entry count, and entries begin at offset 3, so byte 2
			// is skipped.
			int totalFields = (rawFields[0] & 0xFF) << 8;
			totalFields += (rawFields[1] & 0xFF);
			entryCount = totalFields;
			fieldList = new byte[entryCount][];

			int payloadOffset = 3;
			int tempLength = fieldLength - payloadOffset;
			byte[] tlvPayload = new byte[tempLength];
			System.arraycopy(rawFields, payloadOffset, tlvPayload, 0, tempLength);

			// each entry ends after its second ';'
			int tlvLength = 0;
			int tlvBaseIndex = 0;
			for (int i = 0; i < totalFields; i++) {
				// Advances past the second ';'. For the payload "a;b;c;d;" with 2 entries, the
				// first pass ends at index 4 and keeps "a;b" (length 4-0-1). The second pass ends
				// at 8 and keeps "c;d", so the inner ';' stays and the trailing one is dropped.
				for (int y = 0; y < 2;) {
					if (tlvPayload[tlvLength] == 0x3B) {
						y++;
					}

					tlvLength++;
				}

				fieldList[i] = new byte[(tlvLength - tlvBaseIndex - 1)];
				System.arraycopy(tlvPayload, tlvBaseIndex, fieldList[i], 0, fieldList[i].length);
				tlvBaseIndex = tlvLength;
			}
		} else {
			entryCount = 0;
		}

		return 0;
	}

	/**
	 * Sends the identity header alone through the codec; buildSignedRequest and
	 * buildIdentityRequest produce the same bytes.
	 */
	protected byte[] buildSecureRequest() {
		byte[] identityHeader = buildHeader();
		return codec.encrypt(identityHeader);
	}

	/**
	 * Appends five zero bytes, which Java initializes, to the header; unlike the other builders,
	 * the result does not go through the codec.
	 */
	protected byte[] buildPaddedHeader() {
		byte[] identityHeader = buildHeader();

		int paddingLen = 5;
		byte[] paddedHeader = new byte[identityHeader.length + paddingLen];
		System.arraycopy(identityHeader, 0, paddedHeader, 0, identityHeader.length);

		return paddedHeader;
	}

	protected byte[] buildSignedRequest() {
		byte[] identityHeader = buildHeader();
		return codec.encrypt(identityHeader);
	}

	protected byte[] buildIdentityRequest() {
		byte[] identityHeader = buildHeader();
		return codec.encrypt(identityHeader);
	}

	/**
	 * Delegates to the codec's handshake parser; any CryptoException propagates to the caller.
	 */
	protected int decodeStatus(byte[] signedChallenge) throws CryptoException {
		return codec.parseHandshake(signedChallenge);
	}

	/**
	 * Removes only the codec layer; the session AES keys are not involved.
	 */
	protected byte[] decodeBlock(byte[] encryptedField) {
		return codec.decrypt(encryptedField);
	}

	/**
	 * Applies only the codec layer, without session AES.
	 */
	protected byte[] encodeBlock(byte[] secretData) {
		return codec.encrypt(secretData);
	}

	/**
	 * Derives iv, aesKey and macKey from 48 random bytes. It passes those same bytes with
	 * sessionKey to nativeEmeEncrypt, which fills deviceInfoBlock. sessionKey must already be set
	 * by parseResponse or parseHeader. The layout matches buildLoginRequest except for the type
	 * byte.
	 */
	protected byte[] buildKeyExchange() throws CryptoException {
		byte[] identityHeader = buildHeader();

		RandomBytes rng = new RandomBytes();
		byte[] derivationInput = rng.generate(48);

		deriveKeys(derivationInput);

		CipherKey2 cipherKey2 = new CipherKey2(sessionKey);
		int deviceInfoLength = 128;
		// A keySize of 33 or less selects a 128-byte block; larger values select 256 bytes.
		if (cipherKey2.keySize <= 33) {
			deviceInfoLength = 128;
		} else {
			deviceInfoLength = 256; 
		}
		byte[] deviceInfoBlock = new byte[deviceInfoLength];
		int ownershipTestSt = KSNative.nativeEmeEncrypt(deviceInfoBlock, sessionKey, sessionKey.length, derivationInput, derivationInput.length);
		// A nonzero native status is only logged, and building continues with whatever the block
		// holds.
		if (ownershipTestSt != 0) {
			Logger.error(Trans200Req.unscramble(EMPTY));
		}

		// The 20-byte padded id gains 12 bytes of padding in aesEncrypt, so the ciphertext is 32
		// bytes.
		byte[] deviceInfoPadded = padDeviceId();
		byte[] paddedInfoEnc = aesEncrypt(deviceInfoPadded);

		// Layout: header, type byte, 2-byte block length, block, 1-byte length, encrypted id. With
		// a 128-byte block this is 21 + 3 + 128 + 1 + 32 = 185 bytes.
		int baseOffset = identityHeader.length + 3 + deviceInfoBlock.length + 1;
		int OWNERSHIP_TEST_LENGTH = baseOffset + paddedInfoEnc.length;
		byte[] ownershipTest = new byte[OWNERSHIP_TEST_LENGTH];
		System.arraycopy(identityHeader, 0, ownershipTest, 0, identityHeader.length);

		int reqAO = identityHeader.length;
		// Type 0x4E marks this request; buildLoginRequest writes 0x59 in the same position.
		int reqAT = (byte) 0x4E;
		ownershipTest[reqAO] = (byte) reqAT;

		int B = (deviceInfoBlock.length >> 8) & 0xFF;
		ownershipTest[++reqAO] = (byte) B;
		int reqBL = (deviceInfoBlock.length) & 0xFF;
		ownershipTest[++reqAO] = (byte) reqBL;
		System.arraycopy(deviceInfoBlock, 0, ownershipTest, ++reqAO, deviceInfoBlock.length);

		reqAO += deviceInfoBlock.length;
		// Only one byte holds this length, which is enough for the 32-byte encrypted id.
		ownershipTest[reqAO] = (byte) paddedInfoEnc.length;
		System.arraycopy(paddedInfoEnc, 0, ownershipTest, ++reqAO, paddedInfoEnc.length);

		return codec.encrypt(ownershipTest);
	}

	/**
	 * Lays out the header, a 2-byte big-endian length and the text bytes in the platform default
	 * charset. For "abc" that is 21 + 2 + 3 = 26 bytes before the codec.
	 */
	protected byte[] buildTextRequest(String textValue) {
		byte[] header = buildHeader();
		byte[] txBuf = null;
		int index = 0;

		if (textValue != null) {
			byte[] bodyData = textValue.getBytes();
			byte lenHi;
			byte lenLo;

			Logger.debug(RegisterCmdResp.decryptString(EMPTY) + textValue);
			Logger.debug(Trans200Req.unscramble(EMPTY) + header.length);

			int rawLen = bodyData.length + header.length + 2;
			txBuf = new byte[rawLen];
			System.arraycopy(header, 0, txBuf, index, header.length);
			index += header.length;

			lenHi = (byte) ((bodyData.length >> 8) & 0xFF);
			txBuf[index] = lenHi;
			lenLo = (byte) (bodyData.length & 0xFF);
			txBuf[index + 1] = lenLo;

			index += 2;
			System.arraycopy(bodyData, 0, txBuf, index, bodyData.length);

			Logger.debug(RegisterCmdResp.decryptString(EMPTY) + bodyData.length);
			Logger.debug(Trans200Req.unscramble(EMPTY) + rawLen);
		} else {
			// A null text still sends a zero length, so the reply parser sees an empty body rather
			// than a missing field.
			txBuf = new byte[header.length + 2];

			Logger.debug(RegisterCmdResp.decryptString(EMPTY) + textValue);
			Logger.debug(Trans200Req.unscramble(EMPTY) + header.length);

			System.arraycopy(header, 0, txBuf, index, header.length);
			index += header.length;

			txBuf[index] = (byte) 0;
			txBuf[index + 1] = (byte) 0;
		}

		return codec.encrypt(txBuf);
	}

	/**
	 * The first decrypted byte is the message type and bytes 1 and 2 are skipped. The rest is
	 * AES-CBC data under the derived keys, so deriveKeys must have run on this instance first.
	 */
	protected void handleEncryptedReply(byte[] rawBody) {
		byte[] decrypted = null;
		byte[] encryptedData = null;
		byte[] rawPayload = codec.decrypt(rawBody);

		encryptedData = new byte[rawPayload.length - 3];

		Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + rawPayload);
		System.arraycopy(rawPayload, 3, encryptedData, 0, rawPayload.length - 3);

		decrypted = decryptBlock(encryptedData);
		// messageType has to be stored before parseKeyMaterial runs, because that method switches
		// on it.
		messageType = (byte) (rawPayload[0] & 0xFF);

		Logger.log(EMPTY, Trans200Req.unscramble(EMPTY) + messageType);
		parseKeyMaterial(decrypted);

		Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + decrypted);
	}

	/**
	 * Reads a 2-byte big-endian length and copies that many bytes starting at offset 2 into
	 * serverNonce; it always returns 0.
	 */
	protected int parseKeyHeader(byte[] rawResponse) {
		int keyPos = 2;
		byte[] decrypted = codec.decrypt(rawResponse);
		int byte1 = (decrypted[0] & 0xFF) << 8;
		int byte2 = (decrypted[1] & 0xFF);
		serverNonce = new byte[byte1 + byte2];

		System.arraycopy(decrypted, keyPos, serverNonce, 0, serverNonce.length);
		return 0;
	}

	/**
	 * Returns -101 when the first decrypted byte is 0x01 and 0 for any other value.
	 */
	protected int checkFlag(byte[] rawResponse) {
		byte[] decrypted = codec.decrypt(rawResponse);
		if (decrypted[0] == (byte) 0x01) {
			return (-101);
		}

		return 0;
	}

	/**
	 * Here an empty reply counts as success (0), and any content returns -1.
	 */
	public int checkEmpty(byte[] rawResponse) {
		if (rawResponse.length == 0) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Chains SHA-1 three times: A = H(input), B = H(A), C = H(B), giving 60 bytes. The iv takes
	 * bytes 0 to 15, aesKey bytes 16 to 31 and macKey bytes 32 to 51; bytes 52 to 59 are not used.
	 * The return value is always 1, and callers ignore it.
	 */
	private int deriveKeys(byte[] derivationInput) {
		byte[] digestA = null;
		byte[] digestB = null;
		byte[] digestC = null;
		byte[] combined = null;
		Sha1Digest digest = new Sha1Digest();

		digestA = digest.digest(derivationInput);
		digestB = digest.digest(digestA);
		digestC = digest.digest(digestB);

		combined = new byte[DIGEST_SIZE * 3];
		System.arraycopy(digestA, 0, combined, 0, DIGEST_SIZE);
		System.arraycopy(digestB, 0, combined, DIGEST_SIZE, DIGEST_SIZE);
		System.arraycopy(digestC, 0, combined, DIGEST_SIZE * 2, DIGEST_SIZE);

		System.arraycopy(combined, 0, iv, 0, 16);
		System.arraycopy(combined, 16, aesKey, 0, 16);
		System.arraycopy(combined, 32, macKey, 0, DIGEST_SIZE);

		return 1;
	}

	/**
	 * Decrypts with the derived aesKey and iv. It returns null when the cipher yields null, and
	 * logs exceptions only through toString.
	 */
	private byte[] decryptBlock(byte[] encryptedData) {
		byte[] decryptedData = null;
		try {
			CbcCipher cipher = new CbcCipher();
			decryptedData = cipher.decrypt(encryptedData, aesKey, iv);
			if (decryptedData == null) {
				return null;
			}
		} catch (Exception e) {
			e.toString();
		}

		// aesEncrypt writes padding values from 1 to 16, so a final byte above 16 triggers a debug
		// log; the data is still returned.
		if (decryptedData[decryptedData.length - 1] > 16) {
			Logger.debug(RegisterCmdResp.decryptString(EMPTY));
		}

		return decryptedData;
	}

	/**
	 * Parses the inner plaintext according to messageType. Types 0x01, 0x02 and 0xFF hold a 2-byte
	 * length and one key, and 0x03 adds a 2-byte-length user info after it. Type 0x04 skips 2
	 * bytes, then reads a 20-byte key part, a 32-byte public key and length-prefixed user info
	 * starting at offset 54. Any other type leaves every field unchanged.
	 */
	private void parseKeyMaterial(byte[] decryptedData) {
		int index = 0;

		Logger.log(EMPTY, Trans200Req.unscramble(EMPTY) + decryptedData);

		switch (messageType) {
			case (byte) 0x01:
				cipherKeys = new byte[1][];
				index = ((decryptedData[0] & 0xFF) << 8);
				int keyLen = index + (decryptedData[1] & 0xFF);
				cipherKeys[0] = new byte[keyLen];

				System.arraycopy(decryptedData, 2, cipherKeys[0], 0, keyLen);
				Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + cipherKeys);
				break;

			case (byte) 0xFF:
				cipherKeys = new byte[1][];
				index = ((decryptedData[0] & 0xFF) << 8);
				keyLen = index + (decryptedData[1] & 0xFF);
				cipherKeys[0] = new byte[keyLen];

				System.arraycopy(decryptedData, 2, cipherKeys[0], 0, keyLen);
				Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + cipherKeys);
				break;

			case (byte) 0x02:
				cipherKeys = new byte[1][];
				index = ((decryptedData[0] & 0xFF) << 8);
				keyLen = index + (decryptedData[1] & 0xFF);
				cipherKeys[0] = new byte[keyLen];

				System.arraycopy(decryptedData, 2, cipherKeys[0], 0, keyLen);
				Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + cipherKeys);
				break;

			case (byte) 0x03:
				cipherKeys = new byte[1][];
				index = ((decryptedData[0] & 0xFF) << 8);
				keyLen = index + (decryptedData[1] & 0xFF);
				cipherKeys[0] = new byte[keyLen];

				System.arraycopy(decryptedData, 2, cipherKeys[0], 0, keyLen);
				Logger.log(EMPTY, Trans200Req.unscramble(EMPTY) + cipherKeys);

				index = ((decryptedData[keyLen + 2] & 0xFF) << 8);
				int userDataLen = index + (decryptedData[keyLen + 3] & 0xFF);
				userInfo = new byte[userDataLen];
				System.arraycopy(decryptedData, keyLen + 4, userInfo, 0, userDataLen);
				Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + userInfo);
				break;

			case (byte) 0x04:
				keyParts = new byte[1][];
				publicKeys = new byte[1][];
				keyParts[0] = new byte[DIGEST_SIZE];
				publicKeys[0] = new byte[KEY_SIZE];

				System.arraycopy(decryptedData, 2, keyParts[0], 0, DIGEST_SIZE);
				System.arraycopy(decryptedData, 2 + DIGEST_SIZE, publicKeys[0], 0, KEY_SIZE);

				Logger.log(EMPTY, Trans200Req.unscramble(EMPTY) + keyParts);
				Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + publicKeys);

				index = 2 + DIGEST_SIZE + KEY_SIZE;
				userDataLen = ((decryptedData[index] & 0xFF) << 8) + (decryptedData[index + 1] & 0xFF);
				userInfo = new byte[userDataLen];

				System.arraycopy(decryptedData, index + 2, userInfo, 0, userDataLen);
				Logger.log(EMPTY, Trans200Req.unscramble(EMPTY) + userInfo);
				break;

			case (byte) 0x11:
			case (byte) 0x12:
				index = 2;
				// Multi-key layout: count at offset 2, then for each key a 2-byte length and the
				// key bytes.
				keyCount = decryptedData[index] & 0xFF;
				cipherKeys = new byte[keyCount][];

				for (int i = 0; i < keyCount; i++) {
					byte lenHi = decryptedData[++index];
					byte lenLo = decryptedData[++index];

					keyLen = ((lenHi & 0xFF) << 8) + (lenLo & 0xFF);
					cipherKeys[i] = new byte[keyLen];
					System.arraycopy(decryptedData, ++index, cipherKeys[i], 0, keyLen);
					// index ends on the last byte consumed, since the pre-increments step onto the
					// next one. With a first key of 10 bytes, that key occupies offsets 5 to 14,
					// index ends at 14 and the next length sits at 15 and 16.
					index += keyLen - 1;
				}
				Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + cipherKeys);
				break;

			case (byte) 0x13:
				index = 2;
				keyCount = decryptedData[index] & 0xFF;
				cipherKeys = new byte[keyCount][];

				for (int i = 0; i < keyCount; i++) {
					byte lenHi = decryptedData[++index];
					byte lenLo = decryptedData[++index];

					keyLen = ((lenHi & 0xFF) << 8) + (lenLo & 0xFF);
					cipherKeys[i] = new byte[keyLen];
					System.arraycopy(decryptedData, ++index, cipherKeys[i], 0, keyLen);
					index += keyLen - 1;
				}
				Logger.log(EMPTY, Trans200Req.unscramble(EMPTY) + cipherKeys);

				// Steps off the last key byte onto the 2-byte user-info length.
				index += 1;
				userDataLen = ((decryptedData[index] & 0xFF) << 8) + (decryptedData[index + 1] & 0xFF);
				userInfo = new byte[userDataLen];
				System.arraycopy(decryptedData, index + 2, userInfo, 0, userDataLen);
				Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + userInfo);
				break;

			case (byte) 0x14:
				index = 2;
				keyCount = decryptedData[index] & 0xFF;

				keyParts = new byte[keyCount][];
				publicKeys = new byte[keyCount][];

				// each entry: 2-byte prefix, key part, public key
				index += 1;
				for (int i = 0; i < keyCount; i++) {
					keyParts[i] = new byte[DIGEST_SIZE];
					publicKeys[i] = new byte[KEY_SIZE];
					System.arraycopy(decryptedData, 2 + index, keyParts[i], 0, DIGEST_SIZE);
					index += DIGEST_SIZE;
					System.arraycopy(decryptedData, 2 + index, publicKeys[i], 0, KEY_SIZE);
					index += KEY_SIZE + 2;
				}
				Logger.log(EMPTY, Trans200Req.unscramble(EMPTY) + keyParts);
				Logger.log(EMPTY, RegisterCmdResp.decryptString(EMPTY) + publicKeys);

				// After n entries, index is 3 + 54n, which is directly after the last public key;
				// for n = 1 the user-info length is at offsets 57 and 58.
				userDataLen = ((decryptedData[index] & 0xFF) << 8) + (decryptedData[index + 1] & 0xFF);
				userInfo = new byte[userDataLen];
				System.arraycopy(decryptedData, index + 2, userInfo, 0, userDataLen);
				Logger.log(EMPTY, Trans200Req.unscramble(EMPTY) + userInfo);
				break;
		}
	}

	/**
	 * Removes the codec layer, skips 2 bytes and decrypts the rest with the session keys. The
	 * plaintext holds a 2-byte length and certificate, a 2-byte length and signature, then a
	 * 1-byte length and MAC. Returns 0 when the received MAC matches the one computed with macKey,
	 * and -105 otherwise.
	 */
	protected int verifyMac(byte[] rawBody) {
		byte[] decrypted = codec.decrypt(rawBody);
		byte[] encryptedData = new byte[decrypted.length - 2];
		System.arraycopy(decrypted, 2, encryptedData, 0, decrypted.length - 2);

		byte[] plainTextData = decryptBlock(encryptedData);
		int b1 = (plainTextData[0] & 0xFF) << 8;
		int b2 = (plainTextData[1] & 0xFF);
		int certLen = b1 + b2;

		clientCert = new byte[certLen];
		System.arraycopy(plainTextData, 2, clientCert, 0, clientCert.length);
		int index = 2 + clientCert.length;

		int b3 = (plainTextData[index] & 0xFF) << 8;
		int b4 = (plainTextData[index + 1] & 0xFF);
		index += 2;
		int signatureLen = b3 + b4;

		signature = new byte[signatureLen];
		System.arraycopy(plainTextData, index, signature, 0, signature.length);
		index += signature.length;

		int b5 = plainTextData[index] & 0xFF;
		byte[] plainMacCode = new byte[b5];
		index += 1;

		System.arraycopy(plainTextData, index, plainMacCode, 0, plainMacCode.length);
		// Covers both length-prefixed items but not the MAC length byte or the MAC. A 100-byte
		// certificate with a 128-byte signature gives 2 + 100 + 2 + 128 = 232 bytes.
		index = 2 + clientCert.length + 2 + signature.length;

		byte[] messageBlock = new byte[index];
		System.arraycopy(plainTextData, 0, messageBlock, 0, index);

		byte[] calculatedMac = codec.hmacSha1(macKey, messageBlock);

		return (arraysMatch(plainMacCode, calculatedMac)) ? 0 : -105;
	}

	/**
	 * Returns false on a length mismatch. Otherwise it ORs together the XOR of every byte pair, so
	 * the loop always runs the full length, wherever the arrays differ.
	 */
	private boolean arraysMatch(byte[] expected, byte[] actual) {
		if (expected.length != actual.length) {
			return false;
		}

		int diff = 0;
		for (int i = 0; i < expected.length; i++) {
			diff |= expected[i] ^ actual[i];
		}

		return diff == 0;
	}

	/**
	 * Reads the same layout as parseResponse but does not check a trailing status byte.
	 */
	protected void parseHeader(byte[] responseBody) {
		byte[] decryptedResponse = null;

		decryptedResponse = codec.decrypt(responseBody);
		Logger.hexDump(RegisterCmdResp.decryptString(EMPTY), decryptedResponse);

		version = decryptedResponse[0];
		Logger.debug(Trans200Req.unscramble(EMPTY) + decryptedResponse);
		Logger.debug(RegisterCmdResp.decryptString(EMPTY) + version);

		payloadLength = (decryptedResponse[1] & 0xFF) << 8;
		int b2 = payloadLength + (decryptedResponse[2] & 0xFF);
		payloadLength = b2;
		Logger.debug(Trans200Req.unscramble(EMPTY) + payloadLength);

		sessionKey = new byte[payloadLength];
		System.arraycopy(decryptedResponse, 3, sessionKey, 0, payloadLength);

		b2 += 3;
		int B = ((decryptedResponse[b2] & 0xFF) << 8) + (decryptedResponse[b2 + 1] & 0xFF);
		Logger.debug(RegisterCmdResp.decryptString(EMPTY) + B);

		if (B != 0) {
			b2 += 2;
			rawFields = new byte[B];
			System.arraycopy(decryptedResponse, b2, rawFields, 0, B);
		} else {
			Logger.debug(Trans200Req.unscramble(EMPTY));
		}

		if (B != 0) {
			int T = (rawFields[0] & 0xFF) << 8;
			T += (rawFields[1] & 0xFF);
			entryCount = T;
			fieldList = new byte[entryCount][];

			b2 = 3;
			B -= b2;

			// each entry ends after its second ';'
			byte[] H = new byte[B];
			System.arraycopy(rawFields, b2, H, 0, B);

			byte delim = (byte) 0x3B;
			int k1 = 0, x = 0;

			// Each pass starts k1 at the entry start x, scans to a ';' and steps past it, twice.
			// The entry length k1 - x - 1 drops only the final ';', giving the same split as
			// parseResponse.
			for (int i = 0; i < T; i++) {
				k1 = x;

				for (int y = 0; y < 2; y++) {
					while (H[k1] != delim) {
						k1++;
					}

					k1++;
				}

				fieldList[i] = new byte[k1 - x - 1];
				System.arraycopy(H, x, fieldList[i], 0, fieldList[i].length);
				x = k1;
			}
		} else {
			entryCount = 0;
		}
	}

	/**
	 * Does the same work as handleEncryptedReply: type byte first, two bytes skipped, AES-CBC body
	 * passed to parseKeyMaterial.
	 */
	protected void handleReply(byte[] rawBody) {
		byte[] bodyData = null;
		byte[] decrypted = codec.decrypt(rawBody);
		bodyData = new byte[decrypted.length - 3];
		System.arraycopy(decrypted, 3, bodyData, 0, decrypted.length - 3);

		byte[] bodyDecrypted = decryptBlock(bodyData);

		messageType = (byte) (decrypted[0] & 0xFF);
		parseKeyMaterial(bodyDecrypted);
		Logger.log(EMPTY, Trans200Req.unscramble(EMPTY) + bodyDecrypted);
	}

	/**
	 * Produces 21 bytes: one carrier code byte followed by the 20-byte padded phone number. It
	 * also refreshes deviceId through padDeviceId.
	 */
	private byte[] buildHeader() {
		byte[] phone = padDeviceId();
		byte[] header = new byte[1 + DIGEST_SIZE];

		header[0] = CarrierInfo.getCarrierCode();
		System.arraycopy(phone, 0, header, 1, phone.length);
		return header;
	}

	/**
	 * Builds the same structure as buildKeyExchange, including the new key derivation and the
	 * sessionKey precondition, but writes type byte 0x59.
	 */
	protected byte[] buildLoginRequest() throws CryptoException {
		byte[] identityHeader = buildHeader();

		RandomBytes rng = new RandomBytes();
		byte[] derivationInput = rng.generate(48);

		deriveKeys(derivationInput);

		CipherKey2 cipherKey2 = new CipherKey2(sessionKey);
		int deviceInfoLength = 128;
		if (cipherKey2.keySize <= 33) {
			deviceInfoLength = 128;
		} else {
			deviceInfoLength = 256; 
		}
		byte[] deviceInfoBlock = new byte[deviceInfoLength];
		int ownershipTestSt = KSNative.nativeEmeEncrypt(deviceInfoBlock, sessionKey, sessionKey.length, derivationInput, derivationInput.length);
		if (ownershipTestSt != 0) {
			Logger.error(RegisterCmdResp.decryptString(EMPTY));
		}

		byte[] deviceInfoPadded = padDeviceId();
		byte[] paddedInfoEnc = aesEncrypt(deviceInfoPadded);

		// header | type | 2-byte length + EME block | 1-byte length + encrypted device id
		int baseOffset = identityHeader.length + 1 + 2 + deviceInfoBlock.length + 1 + paddedInfoEnc.length;
		byte[] ownershipTest = new byte[baseOffset];
		System.arraycopy(identityHeader, 0, ownershipTest, 0, identityHeader.length);

		int reqAO = identityHeader.length;
		int reqAT = (byte) 0x59;

		ownershipTest[reqAO] = (byte) reqAT;

		int B = (deviceInfoBlock.length >> 8) & 0xFF;
		ownershipTest[++reqAO] = (byte) B;
		int reqBL = (deviceInfoBlock.length) & 0xFF;
		ownershipTest[++reqAO] = (byte) reqBL;
		System.arraycopy(deviceInfoBlock, 0, ownershipTest, ++reqAO, deviceInfoBlock.length);

		reqAO += deviceInfoBlock.length;
		ownershipTest[reqAO] = (byte) paddedInfoEnc.length;
		System.arraycopy(paddedInfoEnc, 0, ownershipTest, ++reqAO, paddedInfoEnc.length);

		return codec.encrypt(ownershipTest);
	}

	/**
	 * Signs with key material stored by parseKeyMaterial, selected by messageType and version. It
	 * joins the signature block, the key bytes and the encoded session from PasswordPolicyChecker
	 * into a record. The record is AES-CBC encrypted and prefixed with the header and a 2-byte
	 * length before the codec. It returns null on failure, and sets lastError to -102 when signing
	 * or checking throws.
	 */
	protected byte[] encryptPayload(String password, byte[] passwordCopy) throws CryptoException {
		byte[] header = buildHeader();

		String baseStr = Trans200Req.unscramble(EMPTY);
		String passwordStr = password;
		String usdaStr = passwordStr + baseStr;
		byte[] passwordBytes = ByteUtil.toBytes(usdaStr);

		Logger.log(RegisterCmdResp.decryptString(EMPTY), Trans200Req.unscramble(EMPTY));

		baseStr = Trans200Req.unscramble(EMPTY);
		passwordStr = password;
		usdaStr = passwordStr + baseStr;
		byte[] publicKeyData = ByteUtil.toBytes(usdaStr);

		DerReader parser = new DerReader(publicKeyData);
		RsaKeyPair pubKey = parser.readPublicKey();

		// Same threshold as the request builders: a keySize of 33 or less gives 128, larger gives
		// 256. That value also picks keyParts (128) or publicKeys (256) for types 0x04 and 0x14.
		int extProt = 128;
		int keySize = pubKey.keySize;
		if (keySize <= 33)
		{
			extProt = 128;
		} else {
			extProt = 256;
		}

		byte[] passwordBlock = null;
		try {
			Logger.log(RegisterCmdResp.decryptString(EMPTY), Trans200Req.unscramble(EMPTY) + messageType);
			Logger.log(RegisterCmdResp.decryptString(EMPTY), Trans200Req.unscramble(EMPTY) + version);

			// A messageType with no case leaves passwordBlock null, so the method later returns
			// null with lastError unchanged.
			switch (messageType) {
				case (byte) 0xFF:
					passwordBlock = new byte[passwordBytes.length];
					System.arraycopy(passwordBytes, 0, passwordBlock, 0, passwordBytes.length);
					break;

				case (byte) 0x01:
					if (version == (byte) 0x01) {
						passwordBlock = PkcsSigner.signV1(cipherKeys[0], password, passwordCopy, extProt, false);
					} else {
						passwordBlock = PkcsSigner.signV2(cipherKeys[0], password, passwordCopy, extProt, false);
					}
					break;

				case (byte) 0x02:
				case (byte) 0x03:
					if (version == (byte) 0x01) {
						passwordBlock = PkcsSigner.signV1(cipherKeys[0], password, passwordCopy, extProt, false);
					} else {
						passwordBlock = PkcsSigner.signV2(cipherKeys[0], password, passwordCopy, extProt, false);
					}
					break;

				case (byte) 0x04:
					if (version == (byte) 0x01) {
						passwordBlock = PkcsSigner.signV1(extProt == 128 ? keyParts[0] : publicKeys[0], password, passwordCopy, extProt, true);
					} else {
						passwordBlock = PkcsSigner.signV2(extProt == 128 ? keyParts[0] : publicKeys[0], password, passwordCopy, extProt, true);
					}
					break;

				case (byte) 0x11:
				case (byte) 0x12:
				case (byte) 0x13:
					byte[][] signedBlocks = new byte[keyCount][];
					int totalCopyLength = 0;

					for (int i = 0; i < keyCount; i++) {
						if (version == (byte) 0x01) {
							signedBlocks[i] = PkcsSigner.signV1(cipherKeys[i], password, passwordCopy, extProt, false);
						} else {
							signedBlocks[i] = PkcsSigner.signV2(cipherKeys[i], password, passwordCopy, extProt, false);
						}

						totalCopyLength += (signedBlocks[i].length + 2);
					}

					// Packs a count byte and then a 2-byte length with each block. Two 128-byte
					// blocks give 1 + 2 × 130 = 261 bytes.
					int md = 0;
					passwordBlock = new byte[totalCopyLength + 1];
					passwordBlock[md++] = (byte) keyCount;

					for (int j = 0; j < keyCount; j++) {
						byte[] genCipherKey = signedBlocks[j];
						int kuNumBasket = genCipherKey.length;
						passwordBlock[md++] = (byte) ((kuNumBasket >>> 8) & 0xFF);
						passwordBlock[md++] = (byte) (kuNumBasket & 0xFF);
						System.arraycopy(genCipherKey, 0, passwordBlock, md, genCipherKey.length);
						md += genCipherKey.length;
					}
					break;

				case (byte) 0x14:
					signedBlocks = new byte[keyCount][];
					totalCopyLength = 0;

					for (int i = 0; i < keyCount; i++) {
						if (version == (byte) 0x01) {
							signedBlocks[i] = PkcsSigner.signV1(extProt == 128 ? keyParts[i] : publicKeys[i], password, passwordCopy, extProt, true);
						} else {
							signedBlocks[i] = PkcsSigner.signV2(extProt == 128 ? keyParts[i] : publicKeys[i], password, passwordCopy, extProt, true);
						}

						totalCopyLength += (signedBlocks[i].length + 2);
					}

					md = 0;
					passwordBlock = new byte[totalCopyLength + 1];
					passwordBlock[md++] = (byte) keyCount;

					for (int j = 0; j < keyCount; j++) {
						byte[] genCipherKey = signedBlocks[j];
						int kuNumBasket = genCipherKey.length;
						passwordBlock[md++] = (byte) ((kuNumBasket >>> 8) & 0xFF);
						passwordBlock[md++] = (byte) (kuNumBasket & 0xFF);
						System.arraycopy(genCipherKey, 0, passwordBlock, md, genCipherKey.length);
						md += genCipherKey.length;
					}
					break;
			}
		} catch (Exception e) {
			Logger.log(RegisterCmdResp.decryptString(EMPTY), Trans200Req.unscramble(EMPTY));
			lastError = -102;
			return null;
		}

		PasswordPolicyChecker checker = new PasswordPolicyChecker();

		try {
			// passwordCopy is cleared only after both signing and the check have read it; clearing
			// it earlier would hand them zeros.
			checker.check(passwordBytes, passwordCopy);

			if (passwordCopy != null && passwordCopy.length > 0) {
				for (int k = 0; k < passwordCopy.length; k++) {
					passwordCopy[k] = 0;
				}
			}
		} catch (Exception e) {
			Logger.log(RegisterCmdResp.decryptString(EMPTY), Trans200Req.unscramble(EMPTY));
			lastError = -102;
			return null;
		}

		byte[] ownershipTest = checker.currentSession.encode();

		int handleBO = 0;
		int L = 0;
		if (passwordBlock == null) {
			return null;
		}

		// Record layout: 2-byte length and signature block, 2-byte length and key bytes, 1-byte
		// length and encoded session.
		L = 2 + passwordBlock.length + 2 + publicKeyData.length + 1 + ownershipTest.length;
		byte[] unitFID = new byte[L];

		unitFID[handleBO] = (byte) ((passwordBlock.length >>> 8) & 0xFF);
		unitFID[++handleBO] = (byte) (passwordBlock.length & 0xFF);

		System.arraycopy(passwordBlock, 0, unitFID, ++handleBO, passwordBlock.length);
		handleBO += passwordBlock.length;
		unitFID[handleBO] = (byte) ((publicKeyData.length >>> 8) & 0xFF);
		unitFID[++handleBO] = (byte) (publicKeyData.length & 0xFF);

		System.arraycopy(publicKeyData, 0, unitFID, ++handleBO, publicKeyData.length);
		handleBO += publicKeyData.length;
		// Only the low byte of the session length is written, so the record format assumes an
		// encoded session of at most 255 bytes.
		unitFID[handleBO] = (byte) (ownershipTest.length & 0xFF);

		System.arraycopy(ownershipTest, 0, unitFID, ++handleBO, ownershipTest.length);
		byte[] encryptedData = aesEncrypt(unitFID);

		byte[] encryptData = new byte[encryptedData.length + header.length + 1 + 1];
		System.arraycopy(header, 0, encryptData, 0, header.length);

		int AO = header.length;
		encryptData[AO] = (byte) ((encryptedData.length >>> 8) & 0xFF);
		encryptData[++AO] = (byte) (encryptedData.length & 0xFF);

		System.arraycopy(encryptedData, 0, encryptData, ++AO, encryptedData.length);
		byte[] result = codec.encrypt(encryptData);

		return result;
	}

	/**
	 * Appends a fixed suffix to the text and encrypts it with the session keys. The result is sent
	 * as header, 2-byte ciphertext length and ciphertext through the codec, so deriveKeys must
	 * have run first.
	 */
	protected byte[] buildSignedText(String rawText) {
		byte[] idBlock = buildHeader();
		byte[] textBytes = ByteUtil.toBytes(rawText + RegisterCmdResp.decryptString(EMPTY));
		byte[] encryptedText = aesEncrypt(textBytes);

		int L = idBlock.length + encryptedText.length + 1 + 1;
		byte[] encryptData = new byte[L];

		System.arraycopy(idBlock, 0, encryptData, 0, idBlock.length);
		int AO = idBlock.length;
		encryptData[AO] = (byte) ((encryptedText.length >> 8) & 0xFF);
		encryptData[++AO] = (byte) (encryptedText.length & 0xFF);
		System.arraycopy(encryptedText, 0, encryptData, ++AO, encryptedText.length);

		byte[] result = codec.encrypt(encryptData);
		return result;
	}

	protected int getLastError() {
		return lastError;
	}

	/**
	 * Pads in the PKCS#7 manner, always adding 1 to 16 bytes that each hold the pad count. A
	 * 20-byte input gains twelve 0x0C bytes, and a 16-byte input gains a full block of 0x10,
	 * giving 32 bytes in both cases. Exceptions yield null.
	 */
	private byte[] aesEncrypt(byte[] pbPlainText) {
		int B = (16 - (pbPlainText.length % 16));
		byte[] pbBuffer = new byte[pbPlainText.length + B];
		System.arraycopy(pbPlainText, 0, pbBuffer, 0, pbPlainText.length);

		for (int i = 0; i < B; i++) {
			pbBuffer[pbPlainText.length + i] = (byte) B;
		}

		try {
			CbcCipher cipher = new CbcCipher();
			return cipher.encrypt(pbBuffer, aesKey, iv);
		} catch (Exception e) {
			e.toString();
		}
		return null;
	}

}
