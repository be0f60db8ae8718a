package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.oms.asm.context.LockStatusContext;

/**
 * Diffie-Hellman key exchange through {@link KSNative}, with symmetric key
 * derivation from the shared secret and CBC encrypt/decrypt under those keys.
 *
 * <p>The shared secret is derived by the native engine and then expanded into
 * three keys:</p>
 * <ul>
 *   <li>{@code encKey} — cipher key (16 bytes)</li>
 *   <li>{@code encIv}  — CBC initialization vector (16 bytes)</li>
 *   <li>{@code macKey} — MAC key (20 bytes)</li>
 * </ul>
 */
public class KeyExchange {
	/** 128-byte DH shared secret produced by the native KSNative exchange. */
	public byte[] sharedSecret = new byte[0x80];
	
	/** 16-byte encryption key derived from the DH shared secret. */
	public byte[] encKey = new byte[0x10];
	
	/** 16-byte CBC initialization vector derived from the DH shared secret. */
	public byte[] encIv = new byte[0x10];
	
	/** 20-byte MAC key derived from the DH shared secret. */
	public byte[] macKey = new byte[20];
	
	/**
	 * Generates a 128-byte DH public key via the native engine ({@code KSNative.nativeGetDHPubKey}).
	 *
	 * @return a 128-byte DH public key array
	 */
	public byte[] generatePublicKey() {
		byte pubKey[] = new byte[0x80];
		KSNative.nativeGetDHPubKey(pubKey);
		return pubKey;
	}
	
	/**
	 * Computes the 128-byte DH shared secret from the supplied peer public key,
	 * then derives the three symmetric keys (encKey, encIv, macKey)
	 * by calling {@link #deriveKeys()}.
	 *
	 * @param peerPubKey the peer's DH public key
	 * @return the 128-byte shared secret (stored in {@link #sharedSecret})
	 */
	public byte[] computeSharedSecret(byte[] peerPubKey) {
		KSNative.nativeGetDHK(sharedSecret, peerPubKey);
		deriveKeys();
		return sharedSecret;
	}

	/**
	 * Decrypts {@code data} in CBC mode using {@link #encKey} and {@link #encIv},
	 * then strips PKCS#7 padding.
	 *
	 * @param data ciphertext
	 * @return the plaintext with padding removed, or {@code null} on error
	 */
	public byte[] decrypt(byte[] data) {
		byte clearData[] = null;
		try {
			CbcCipher cbcCipher = new CbcCipher();
			byte[] tmpData = cbcCipher.decrypt(data, encIv, encKey);
			// The last byte gives the padding length; a value above one block
			// is logged, then the padding-stripped plaintext is copied out.
			int padLen = tmpData[tmpData.length-1];
			if (padLen > 0x10) {
				Logger.log(LockStatusContext.decodeString(""));
			}
			clearData = new byte[tmpData.length - padLen];
			System.arraycopy(tmpData, 0, clearData, 0, tmpData.length-padLen);
		} catch (Exception e) {
			Logger.log(e.toString());
		}
		return clearData;
	}
	
	/**
	 * Encrypts {@code data} in CBC mode using {@link #encKey} and {@link #encIv}.
	 * PKCS#7 padding is applied before encryption so the caller does not need to pad.
	 *
	 * @param data plaintext data to encrypt
	 * @return the CBC-mode ciphertext, or {@code null} on error
	 */
	public byte[] encrypt(byte[] data) {
		// Apply PKCS#7 padding: pad length = (blockSize - dataLen % blockSize).
		// A full block of padding (padLen == blockSize) is emitted when the data
		// is already block-aligned, matching the PKCS#7 specification.
		int padLen = 0x10 - (data.length % 0x10);

		byte tmpData[]  = new byte[data.length + padLen];
		System.arraycopy(data, 0, tmpData, 0, data.length);
		for (int i = 0; i < padLen; i++) {
			tmpData[data.length + i] = (byte) padLen;
		}

		try {
			CbcCipher cbcCipher = new CbcCipher();
			return cbcCipher.encrypt(tmpData, encIv, encKey);
		} catch (Exception e) {
			Logger.log(e.toString());
		}
		return null;
	}

	private void deriveKeys() {
		Sha1Digest digester = new Sha1Digest();
		// Expand 60 bytes from sharedSecret via iterative hashing:
		//   h1 = hash(sharedSecret)
		//   h2 = hash(h1)
		//   h3 = hash(h2)
		// then split h1||h2||h3 into:
		//   encKey[0:16], encIv[0:16], macKey[0:20]
		byte h1[] = digester.hash(sharedSecret);
		byte h2[] = digester.hash(h1);
		byte h3[] = digester.hash(h2);
		byte tmpBuf[] = new byte[20 * 3];
		System.arraycopy(h1, 0, tmpBuf, 0, 20);
		System.arraycopy(h2, 0, tmpBuf, 20, 20);
		System.arraycopy(h3, 0, tmpBuf, 40, 20);
		// Split the 60-byte expanded state: [0..15] → encKey,
		// [16..31] → encIv, [32..51] → macKey.
		System.arraycopy(tmpBuf, 0, encKey, 0, 16);
		System.arraycopy(tmpBuf, 16, encIv, 0, 16);
		System.arraycopy(tmpBuf, 32, macKey, 0, 20);
	}
}
