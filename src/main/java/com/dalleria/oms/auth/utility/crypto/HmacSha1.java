package com.dalleria.oms.auth.utility.crypto;

import java.util.Arrays;

public class HmacSha1 {

	public static final int blockSize = 64;
	public byte[] paddedKey;
	public int keyLen;
	Sha1Digest innerDigest;

	public HmacSha1(byte[] key) {
		paddedKey = new byte[64];

		keyLen = key.length > 64 ? 64 : key.length;
		System.arraycopy(key, 0, paddedKey, 0, keyLen);

		byte ipad[] = new byte[64];
		for (int i = 0; i < 64; i++)
			ipad[i] = (byte) (paddedKey[i] ^ 0x36);
		innerDigest = new Sha1Digest();
		innerDigest.update(ipad, 0, 64);
	}

	public void update(byte b[]) {
		innerDigest.update(b, 0, b.length);
	}

	// clears the key afterwards, so an instance yields one MAC only
	public byte[] finish() {
		byte tmp[] = new byte[20];
		innerDigest.digestTo(tmp, 0);

		byte opad[] = new byte[64];
		for (int i = 0; i < 64; i++)
			opad[i] = (byte) (paddedKey[i] ^ 0x5c);
		Sha1Digest d2 = new Sha1Digest();
		d2.update(opad, 0, 64);
		d2.update(tmp, 0, 20);
		byte result[] = new byte[20];
		d2.digestTo(result, 0);
		Arrays.fill(paddedKey, (byte) 0);
		return result;
	}

}
