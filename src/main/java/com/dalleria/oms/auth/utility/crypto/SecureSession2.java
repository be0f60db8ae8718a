/*
 * Runs both sides of a record protocol built on SHA-1, HMAC-SHA1, CBC and RSA. initSession
 * recovers a private cipher key and keeps the digest of the session key. respond checks a peer
 * hello with parseResponse: if the peer's digest does not match, it answers with a ping carrying
 * the session key; otherwise it RSA-decrypts the peer's secret and buildHandshake derives six keys
 * and IVs through deriveKeyBlock. After that handshake, encryptMessage and decryptResponse frame
 * records that carry sequence numbers, CBC ciphertext and a trailing 20-byte tag. The nonce,
 * sessionId, header and derived keys are instance state, so the handshake must run before records
 * are built or read.
 */
package com.dalleria.oms.auth.utility.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import com.dalleria.oms.asm.store.StringDecoder;
import com.dalleria.oms.auth.process.AuthKeyNames;

import lombok.SneakyThrows;

public class SecureSession2 {

	/**
	 * Set at the end of a successful initSession; later calls return at once, and a throwing call
	 * leaves it false.
	 */
	public boolean initialized = false;

	/**
	 * Regenerated by each buildHandshake; outgoing records embed it and incoming records must
	 * repeat it byte for byte.
	 */
	byte[] nonce;
	/**
	 * The three bytes checked in parseResponse, echoed in the handshake.
	 */
	byte[] header;
	byte[] sessionId;

	/**
	 * Shared secret that keys the handshake HMAC: set by RSA decryption in parseResponse or filled
	 * with random bytes by buildKeyRequest.
	 */
	byte[] plainPayload = null;
	private byte[] sessionKey = null;
	/**
	 * Digest of sessionKey; parseResponse compares it with 20 bytes of the hello.
	 */
	private byte[] macKey = null;
	byte[] extraKey = null;
	/**
	 * The six key fields below are filled only by buildHandshake; incoming tags are checked with
	 * authKey and outgoing records signed with signKey.
	 */
	byte[] authKey = null;
	byte[] signKey = null;
	byte[] decIv = null;
	byte[] encIv = null;
	byte[] decKey = null;
	byte[] encKey = null;
	private CipherKey cipherKey = null;

	public BerCodec comparer = new BerCodec();

	/**
	 * lastSeq is the highest sequence number accepted from the peer and sendSeq the last one sent;
	 * both reset to 0 with new keys.
	 */
	int lastSeq = 0;
	int sendSeq = 0;
	/**
	 * Static, so setSeedLength changes the nonce length for every instance, not only this one.
	 */
	public static int seedLength = 20;

	public void setSeedLength(int len) {
		seedLength = len;
	}

	public int getSeedLength() {
		return seedLength;
	}

	static final String blankPrefix = "";
	static final String blankSuffix = "";
	/**
	 * Read once when the class is loaded.
	 */
	static final String propertyValue = System.getProperty(StringDecoder.decode(""));

	public SecureSession2(String base_rt, String base_key, String enc_tcsid) throws CryptoException {
		this.initSession(base_rt, base_key, enc_tcsid);
	}

	public SecureSession2(String sessionKey, String encCipherKey) throws CryptoException {
		// Both the session-key and cipher-key strings come from the same session key and property
		// value; encCipherKey is passed as the third argument.
		this.initSession(sessionKey + propertyValue + blankPrefix, sessionKey + propertyValue + blankSuffix, encCipherKey);
	}

	@SneakyThrows
	public byte[] encryptMessage(byte[] data) {
		if (data == null || data.length == 0)
			throw new CryptoException(StringDecoder.decode(""));

		// The plaintext length is stored in two bytes at offsets 4 and 5 of the plaintext block.
		if (data.length >= 32768)
			throw new CryptoException(AuthKeyNames.decode(""));

		int sub_encryption_pad_len = 0;
		int sub_encryption_payload_len = data.length + 6;
		// Padding is always 1 to 16 bytes, each holding the pad count; e.g. 20 data bytes give 26,
		// so 6 pad bytes make 32, while 10 data bytes give 16 and a full block of 16s.
		int sub_encryption_pad_size = 16 - (sub_encryption_payload_len % 16);
		sub_encryption_pad_len = sub_encryption_pad_size;
		byte[] sub_encryption = new byte[sub_encryption_payload_len + sub_encryption_pad_size];
		// Pre-increment, so the first record after a handshake carries sequence 1, written
		// big-endian.
		sub_encryption[0] = (byte) ((++sendSeq >> 24) & 0xff);
		sub_encryption[1] = (byte) ((sendSeq >> 16) & 0xff);
		sub_encryption[2] = (byte) ((sendSeq >> 8) & 0xff);
		sub_encryption[3] = (byte) (sendSeq & 0xff);
		sub_encryption[4] = (byte) ((data.length >> 8) & 0xff);
		sub_encryption[5] = (byte) (data.length & 0xff);
		System.arraycopy(data, 0, sub_encryption, 6, data.length);
		for (int index = 0; index < sub_encryption_pad_len; index++)
			sub_encryption[6 + data.length + index] = (byte) sub_encryption_pad_size;

		CbcCipher sub_stage = new CbcCipher();
		byte[] sub_crypto = sub_stage.encrypt(sub_encryption, encKey, encIv);

		int sub_crypto_len = sub_crypto.length;
		// Header 5 bytes, nonce length byte, nonce, 2-byte ciphertext length, ciphertext; the
		// 20-byte tag follows.
		int sub_message_unit_len = 8 + nonce.length + sub_crypto_len;
		// The 3 counts the nonce length byte and the two ciphertext length bytes.
		int sub_sign_len = 3;
		sub_sign_len += nonce.length;
		sub_sign_len += sub_crypto.length;
		int sub_sign_pos = sub_message_unit_len;
		byte[] sub_message = new byte[sub_message_unit_len + 20];
		// Bytes 0 to 4 are left zero until the tag is computed, so the signed range excludes them.
		sub_message[5] = (byte) nonce.length;
		System.arraycopy(nonce, 0, sub_message, 6, nonce.length);
		sub_message[6 + nonce.length] = (byte) ((sub_crypto.length >> 8) & 0xff);
		sub_message[7 + nonce.length] = (byte) (sub_crypto.length & 0xff);
		System.arraycopy(sub_crypto, 0, sub_message, 8 + nonce.length, sub_crypto.length);

		// the signature covers everything after the 5-byte record header
		byte[] tmp = new byte[sub_sign_len];
		System.arraycopy(sub_message, 5, tmp, 0, sub_sign_len);
		byte[] sign_digest = hmac(signKey, tmp);
		System.arraycopy(sign_digest, 0, sub_message, sub_sign_pos, 20);
		sub_message[0] = (byte) 0x03;
		sub_message[1] = (byte) 0x02;
		sub_message[2] = (byte) 0x00;
		// unit_len + 15 equals unit_len minus 5 plus the 20-byte tag, the body after the header;
		// e.g. nonce 20 and ciphertext 32 give unit 60, message 80, length 75.
		sub_message[3] = (byte) ((sub_message_unit_len + 15 >> 8) & 0xff);
		sub_message[4] = (byte) ((sub_message_unit_len + 15) & 0xff);
		return sub_message;
	}

	public String encryptToString(byte[] data) {
		byte[] encrypted = encryptMessage(data);
		// The record goes through Base64Codec.decodeBytes and becomes a String in the platform
		// default charset.
		String retValue = new String(Base64Codec.decodeBytes(encrypted));
		return retValue;
	}

	@SneakyThrows
	public byte[] decryptResponse(byte[] data) {
		if (data == null || data.length == 0)
			throw new CryptoException(AuthKeyNames.decode(""));

		int expect_authtag_pos = 0;

		// Type 0x03 and version 0x02 match what encryptMessage writes; the third header byte is
		// skipped.
		if (data[expect_authtag_pos++] != 0x03)
			throw new CryptoException(StringDecoder.decode(""));

		if (data[expect_authtag_pos++] != 0x02)
			throw new CryptoException(AuthKeyNames.decode(""));

		expect_authtag_pos++;

		int body_length = 0;

		body_length |= data[expect_authtag_pos++] & 0xff;
		body_length <<= 8;

		body_length |= data[expect_authtag_pos++] & 0xff;

		// The declared body length must equal everything after the 5-byte header.
		if (body_length + 5 != data.length)
			throw new CryptoException(StringDecoder.decode(""));

		// Read as a signed byte and required to match our own nonce length before the bytes are
		// compared.
		int nonce_length = data[expect_authtag_pos++];

		if (nonce.length != nonce_length)
			throw new CryptoException(AuthKeyNames.decode(""));

		for (int i = 0; i < nonce_length; i++)
			if (data[expect_authtag_pos + i] != nonce[i])
				throw new CryptoException(StringDecoder.decode(""));

		expect_authtag_pos += nonce_length;

		// The tag covers offset 5 up to the last 20 bytes, which hold the received tag; it is
		// checked before anything is decrypted.
		byte[] temp_buffer = new byte[body_length - 20];
		System.arraycopy(data, 5, temp_buffer, 0, temp_buffer.length);

		byte[] computed_authentication_tag = hmac(authKey, temp_buffer);

		byte[] received_authentication_tag = Arrays.copyOfRange(data, 5 + body_length - 20,
				5 + body_length - 20 + computed_authentication_tag.length);
		if (!MessageDigest.isEqual(computed_authentication_tag, received_authentication_tag))
			throw new CryptoException(AuthKeyNames.decode(""));

		// The 2-byte ciphertext length sits right after the nonce.
		int to_read_payload_len = 0;

		to_read_payload_len |= data[expect_authtag_pos++] & 0xff;
		to_read_payload_len <<= 8;

		to_read_payload_len |= data[expect_authtag_pos++] & 0xff;

		byte[] to_read_payload = new byte[to_read_payload_len];
		System.arraycopy(data, expect_authtag_pos, to_read_payload, 0, to_read_payload_len);

		CbcCipher decryption_stage = new CbcCipher();
		byte[] sub_encryption = decryption_stage.decrypt(to_read_payload, decKey, decIv);
		// The pad bytes are not stripped; the length field at offsets 4 and 5 picks out the
		// plaintext instead.
		if (sub_encryption[sub_encryption.length - 1] > 16)
			throw new CryptoException(StringDecoder.decode("") + sub_encryption[sub_encryption.length - 1]);

		int seq = 0;
		for (int index = 0; index < 4; index++)
			seq = (seq << 8) | (sub_encryption[index] & 0xff);

		// reject replayed or reordered messages
		if (seq <= lastSeq)
			throw new CryptoException(AuthKeyNames.decode(""));

		// Only a strictly greater number is needed, so gaps in the sequence are accepted.
		lastSeq = seq;

		int payload_length = 0;
		payload_length |= sub_encryption[4] & 0xff;
		payload_length <<= 8;

		payload_length |= sub_encryption[5] & 0xff;

		byte[] payload = new byte[payload_length];

		System.arraycopy(sub_encryption, 6, payload, 0, payload_length);

		return payload;
	}

	public byte[] decryptEncoded(String input) {
		byte[] decoded = Base64Codec.decode(input);
		return decryptResponse(decoded);
	}

	public byte[] hmac(byte[] key, byte[] input) {
		// A new instance per call, since finish clears the key and an instance yields one tag
		// only.
		HmacSha1 digest = new HmacSha1(key);
		digest.update(input);
		return digest.finish();
	}

	public void setCipherKey(byte[] body) throws CryptoException {
		cipherKey = new CipherKey(body);
		return;
	}

	public void initSession(String session_key, String enc_cipherkey, String enc_tcsid) throws CryptoException {
		if (initialized)
			return;

		sessionKey = ByteUtil.toBytes(session_key);

		byte[] sub_encryption_cipher_key = ByteUtil.toBytes(enc_cipherkey);

		PasswordPolicyChecker pp_policy_check = new PasswordPolicyChecker();
		try {

			// The private key is recovered with enc_tcsid; a null result aborts the session before
			// initialized is set.
			byte[] sub_clear_cipher_key = pp_policy_check.decryptWithKey(sub_encryption_cipher_key, enc_tcsid);

			if (sub_clear_cipher_key == null)
				throw new CryptoException(AuthKeyNames.decode(""));
			setCipherKey(sub_clear_cipher_key);
		} catch (CryptoException e) {
			throw e;
		}

		macKey = digest(sessionKey);
		initialized = true;
	}

	public byte[] digest(byte[] input) {
		Sha1Digest sub_digest = new Sha1Digest();
		// Sized for the 20-byte SHA-1 result.
		byte[] digest_target = new byte[20];
		sub_digest.update(input, 0, input.length);
		sub_digest.digest(digest_target, 0);
		return digest_target;
	}

	public String decryptString(String buffer) throws CryptoException {
		byte[] base64decoded = Base64Codec.decode(buffer);
		// The reply passes through Base64Codec.decodeBytes and becomes a String in the platform
		// default charset.
		return new String(Base64Codec.decodeBytes(respond(base64decoded)));
	}

	public byte[] respond(byte[] msg) throws CryptoException {
		int parse_code = parseResponse(msg);
		// -100 means the peer's digest did not match, so the reply is a ping carrying our session
		// key; otherwise the same message is needed again to sign the handshake.
		if (parse_code == -100) {
			return buildPing();
		}
		return buildHandshake(msg);
	}

	private byte[] buildPing() {
		// 5 header bytes plus 4 counting the id length byte, flag byte and two key length bytes;
		// e.g. a 16-byte id and 100-byte key give 125 bytes and a length field of 120.
		int totsize = 5 + 4 + sessionId.length + sessionKey.length;

		byte[] parameterbytes = new byte[totsize];
		int index = 5;

		// sessionId is set by parseResponse even when it returns -100, so the ping can use it.
		parameterbytes[index++] = (byte) sessionId.length;
		System.arraycopy(sessionId, 0, parameterbytes, index, sessionId.length);
		index += sessionId.length;
		parameterbytes[index++] = (byte) (1 & 0xff);

		parameterbytes[index++] = (byte) ((sessionKey.length >> 8) & 0xff);
		parameterbytes[index++] = (byte) (sessionKey.length & 0xff);
		System.arraycopy(sessionKey, 0, parameterbytes, index, sessionKey.length);
		index += sessionKey.length;

		byte[] message = parameterbytes;

		message[0] = (byte) (10);
		message[1] = (byte) (2);
		message[2] = (byte) 0x00;
		message[3] = (byte) (((index - 5) >>> 8) & 0xFF);
		message[4] = (byte) ((index - 5) & 0xFF);
		return message;
	}

	public byte[] buildHandshake(byte[] msg) {
		// Layout: 2, 0, id length and id, nonce length and nonce, 3 header bytes, 20 random bytes,
		// then the 20-byte signature; a 32-byte id and 20-byte nonce use 79 bytes plus 20.
		byte[] parameterbytes = new byte[200];
		int index = 0;

		parameterbytes[index++] = (byte) 2;
		parameterbytes[index++] = (byte) 0;
		parameterbytes[index++] = (byte) (sessionId.length & 0xff);
		System.arraycopy(sessionId, 0, parameterbytes, index, sessionId.length);
		index += sessionId.length;

		RandomBytes random = new RandomBytes();
		nonce = random.generate(seedLength);
		parameterbytes[index++] = (byte) (seedLength & 0xff);
		System.arraycopy(nonce, 0, parameterbytes, index, seedLength);
		index += seedLength;

		System.arraycopy(header, 0, parameterbytes, index, header.length);
		index += header.length;

		byte[] random_bytes = random.generate(20);

		System.arraycopy(random_bytes, 0, parameterbytes, index, random_bytes.length);
		index += random_bytes.length;

		int sign_pos = index;

		byte[] digest_type_seq;

		// Seed for key derivation: id length, id, nonce length, nonce, then the random bytes, in
		// that order.
		digest_type_seq = new byte[sessionId.length + 2 + nonce.length + random_bytes.length];
		digest_type_seq[0] = (byte) (sessionId.length & 0xff);
		System.arraycopy(sessionId, 0, digest_type_seq, 1, sessionId.length);

		digest_type_seq[1 + sessionId.length] = (byte) (nonce.length & 0xff);
		System.arraycopy(nonce, 0, digest_type_seq, 1 + sessionId.length + 1, nonce.length);

		System.arraycopy(random_bytes, 0, digest_type_seq, 1 + sessionId.length + 1 + nonce.length, random_bytes.length);

		// The expansion key is the HMAC of the seed keyed by plainPayload, so parseResponse or
		// buildKeyRequest must have set it first.
		byte[] temp = hmac(plainPayload, digest_type_seq);
		// Two 20-byte MAC keys, two 16-byte IVs and two 16-byte cipher keys, 104 bytes in all.
		int all_size = 20 + 20 + 16 + 16 + 16 + 16;

		byte[] keyblock = deriveKeyBlock(all_size, temp, digest_type_seq);

		authKey = new byte[20];
		signKey = new byte[20];
		decIv = new byte[16];
		encIv = new byte[16];
		decKey = new byte[16];
		encKey = new byte[16];

		index = 0;

		// deriveKeyBlock returns 120 bytes; they are sliced in this fixed order and the last 16 go
		// unused.
		System.arraycopy(keyblock, index, authKey, 0, authKey.length);
		index += authKey.length;

		System.arraycopy(keyblock, index, signKey, 0, signKey.length);
		index += signKey.length;

		System.arraycopy(keyblock, index, decIv, 0, decIv.length);
		index += decIv.length;

		System.arraycopy(keyblock, index, encIv, 0, encIv.length);
		index += encIv.length;

		System.arraycopy(keyblock, index, decKey, 0, decKey.length);
		index += decKey.length;

		System.arraycopy(keyblock, index, encKey, 0, encKey.length);
		index += encKey.length;

		// Reset so records under the new keys start again at sequence 1.
		lastSeq = 0;
		sendSeq = 0;

		// the signature covers the received message body followed by our parameters
		byte[] message = new byte[msg.length - 5 + sign_pos];
		System.arraycopy(msg, 5, message, 0, msg.length - 5);
		System.arraycopy(parameterbytes, 0, message, msg.length - 5, sign_pos);

		// The signature is HMAC keyed by signKey over the SHA-1 of the received body followed by
		// our parameters up to the signature slot.
		byte[] message_digest = digest(message);
		byte[] hmac = hmac(signKey, message_digest);

		System.arraycopy(hmac, 0, parameterbytes, sign_pos, 20);
		int body_len = sign_pos + 20;
		byte[] result = new byte[5 + body_len];

		result[0] = (byte) (2 & 0xff);
		result[1] = (byte) (2 & 0xff);
		result[2] = (byte) (0x00 & 0xff);
		result[3] = (byte) ((body_len / 256) & 0xff);
		result[4] = (byte) (body_len & 0xff);

		System.arraycopy(parameterbytes, 0, result, 5, body_len);
		return result;
	}

	public byte[] buildKeyRequest() throws CryptoException {
		// The public key is parsed from the session key bytes.
		DerReader reader = new DerReader(sessionKey);
		CipherKey2 publickey = reader.parsePublicKey();

		RsaCipher rsaer = new RsaCipher();

		// The 48-byte buffer is allocated once but refilled with fresh random bytes on every call;
		// its RSA ciphertext is returned and the clear bytes stay for buildHandshake.
		if (plainPayload == null)
			plainPayload = new byte[48];
		new SecureRandom().nextBytes(plainPayload);

		byte[] raw_buffer = rsaer.encrypt(publickey, plainPayload);
		return raw_buffer;
	}

	/**
	 * Returns -100 when the peer's key digest does not match ours, 1 otherwise.
	 */
	public int parseResponse(byte[] data) throws CryptoException {

		if (data == null)
			throw new CryptoException(AuthKeyNames.decode(""));

		// Byte 0 must be 1 and byte 1 must be 2; byte 2 is not read.
		if (data[0] != 0x1) {
			throw new CryptoException(StringDecoder.decode("") + data[0]);
		} else if (data[1] != 0x2)
			throw new CryptoException(AuthKeyNames.decode("") + data[1]);
		else {

			// The shifts end with the big-endian length from bytes 3 and 4, which must lie in 1 to
			// 1024.
			int expect_valid_soon = 0;

			expect_valid_soon <<= 8;
			expect_valid_soon &= 0xff00;
			expect_valid_soon |= data[3] & 0xff;
			expect_valid_soon <<= 8;
			expect_valid_soon &= 0xff00;
			expect_valid_soon |= data[4] & 0xff;

			if (expect_valid_soon <= 0 || expect_valid_soon > 0x0400)
				throw new CryptoException(StringDecoder.decode("") + expect_valid_soon);

			int messageindex = 5;

			// Byte 5 must be 2, byte 6 is skipped and byte 7 holds the id length, at most 32.
			if (data[messageindex++] != 0x02) {
				throw new CryptoException(AuthKeyNames.decode("") + data[5]);
			} else {
				messageindex++;
				int sessionid_size = data[messageindex++] & 0xff;
				sessionId = new byte[sessionid_size];
				if (sessionid_size > 0x20)
					throw new CryptoException(StringDecoder.decode("") + sessionid_size);

				// Offset 8 is where messageindex stands after the id length byte.
				System.arraycopy(data, 8, sessionId, 0, sessionid_size);
				messageindex += sessionid_size;

				// After the id comes a byte that must be 1, then three bytes that must be 1, 33
				// and 0; those three become header.
				if (data[messageindex++] != 0x01) {
					throw new CryptoException(AuthKeyNames.decode("") + (data[8 + sessionid_size] & 0xff));
				} else if (data[messageindex] != 0x01) {
					throw new CryptoException(StringDecoder.decode(""));
				} else if (data[messageindex + 1] != 33) {
					throw new CryptoException(StringDecoder.decode(""));
				} else if (data[messageindex + 2] != 0) {
					throw new CryptoException(StringDecoder.decode(""));
				}

				byte[] header = new byte[3];
				this.header = header;

				header[0] = data[messageindex];
				header[1] = data[messageindex + 1];
				header[2] = data[messageindex + 2];

				// On a mismatch the method returns before plainPayload is touched.
				if (comparer.compare(macKey, 0, data, messageindex + 3, 20) != 0) {
					return -100;
				}

				// With a 16-byte id the header sits at 25 to 27 and the digest at 28 to 47; the
				// secret's length byte is at 48 and its RSA ciphertext starts at 49.
				int encrypted_session_param_size = data[messageindex + 3 + 20] & 0xff;
				byte[] encrypted_session_param = new byte[encrypted_session_param_size];
				System.arraycopy(data, messageindex + 1 + 3 + 20, encrypted_session_param, 0, encrypted_session_param_size);

				RsaCipher rsaer = new RsaCipher();
				plainPayload = rsaer.decryptPrivate(cipherKey, encrypted_session_param);

				return 0x01;
			}
		}
	}

	/**
	 * Expands the key into a block of at least the requested size by iterated HMAC-SHA1.
	 */
	public byte[] deriveKeyBlock(int req_byte_for_keyblock, byte[] hmaced, byte[] digest_type_seq) {
		// The size is rounded up to a multiple of 20; 104 becomes 120, taking six rounds.
		int pad_for_alignment_err = req_byte_for_keyblock % 20;
		int pad_for_alignment = pad_for_alignment_err == 0 ? 0 : 20 - pad_for_alignment_err;
		int keyblock_buffer_size = req_byte_for_keyblock + pad_for_alignment;
		int copy_posi = 0;
		byte[] keyblock = new byte[keyblock_buffer_size];

		// Reused each round; only its first 20 bytes change.
		byte[] temp = new byte[20 + digest_type_seq.length];

		// Each block is HMAC(key, A || seed), where A starts as HMAC(key, seed) and each round
		// replaces A with HMAC(key, A).
		byte[] hmac_input = hmac(hmaced, digest_type_seq);

		while (true) {
			System.arraycopy(hmac_input, 0, temp, 0, 20);
			System.arraycopy(digest_type_seq, 0, temp, 20, digest_type_seq.length);

			byte[] block = hmac(hmaced, temp);
			System.arraycopy(block, 0, keyblock, copy_posi, 20);

			copy_posi += 20;
			if (keyblock_buffer_size <= copy_posi)
				return keyblock;

			hmac_input = hmac(hmaced, hmac_input);
		}
	}

}
