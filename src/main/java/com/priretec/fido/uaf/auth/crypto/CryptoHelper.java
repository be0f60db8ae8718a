/*
 * Static helpers around the JCA. Each catches library and runtime failures and rethrows them as
 * AuthException with the original message, so callers handle one checked type. The several names
 * per operation are plain aliases.
 */
package com.priretec.fido.uaf.auth.crypto;

import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.util.Base64Wrapper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The UAF client's hashes (SHA-256, as UAF prescribes for the final challenge), random bytes and
 * the server data's keyed value (HMAC-SHA256, Base64URL).
 */
public class CryptoHelper {
	/**
	 * One generator serves every call; SecureRandom supports concurrent use.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] hash(byte[] data) throws AuthException {
		try {
			// A new MessageDigest is made per call, since instances keep state between updates.
			// Null data fails inside digest and comes out as AuthException.
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new AuthException(e.getMessage());
		}
	}

	public static byte[] computeHash(byte[] data) throws AuthException {
		return hash(data);
	}

	public static byte[] digest(byte[] data) throws AuthException {
		return hash(data);
	}

	public static void fillRandomBytes(byte[] bytes) throws AuthException {
		if (bytes == null) {
			// A zero-length array passes this check and is simply left as it is.
			throw new AuthException("null");
		}
		RANDOM.nextBytes(bytes);
	}

	public static void generateRandomBytes(byte[] bytes) throws AuthException {
		fillRandomBytes(bytes);
	}

	public static String computeHmac(String data, String secret) throws AuthException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The 32-byte HMAC is Base64URL-encoded. A null data or secret fails at getBytes and
			// is rethrown as AuthException.
			return Base64Wrapper.encodeUrlSafeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new AuthException(e.getMessage());
		}
	}
}
