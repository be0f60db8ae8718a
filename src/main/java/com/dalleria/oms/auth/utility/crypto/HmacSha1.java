/*
 * Computes an HMAC-SHA1 tag over bytes fed in pieces. The constructor fits the key to a 64-byte
 * block and starts the inner hash with the key XOR 0x36. Each update call adds message bytes to
 * that hash. finish closes it, hashes the key XOR 0x5c followed by the 20-byte inner result, and
 * returns that 20-byte tag, so calls go constructor, any number of updates, then one finish.
 */
package com.dalleria.oms.auth.utility.crypto;

import java.util.Arrays;

public class HmacSha1 {

	public static final int blockSize = 64;
	public byte[] paddedKey;
	public int keyLen;
	Sha1Digest innerDigest;

	public HmacSha1(byte[] key) {
		paddedKey = new byte[blockSize];

		// A key longer than the 64-byte block is replaced by its digest; a shorter key is
		// zero-padded, because the new array starts zeroed.
		if (key.length > blockSize)
			key = new Sha1Digest().digest(key);
		keyLen = key.length;
		System.arraycopy(key, 0, paddedKey, 0, keyLen);

		byte ipad[] = new byte[blockSize];
		for (int i = 0; i < blockSize; i++)
			ipad[i] = (byte) (paddedKey[i] ^ 0x36);
		innerDigest = new Sha1Digest();
		innerDigest.update(ipad, 0, blockSize);
	}

	public void update(byte b[]) {
		innerDigest.update(b, 0, b.length);
	}

	// clears the key afterwards, so an instance yields one MAC only
	public byte[] finish() {
		byte innerHash[] = new byte[20];
		innerDigest.digestTo(innerHash, 0);

		byte opad[] = new byte[blockSize];
		for (int i = 0; i < blockSize; i++)
			opad[i] = (byte) (paddedKey[i] ^ 0x5c);
		Sha1Digest outerDigest = new Sha1Digest();
		outerDigest.update(opad, 0, blockSize);
		outerDigest.update(innerHash, 0, 20);
		byte result[] = new byte[20];
		outerDigest.digestTo(result, 0);
		Arrays.fill(paddedKey, (byte) 0);
		return result;
	}

}
