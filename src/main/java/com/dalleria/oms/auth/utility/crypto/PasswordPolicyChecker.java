package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.oms.auth.storage.SecureStorageSetup;

public class PasswordPolicyChecker extends Signer {
	static final String emptyStringE = "";
	static final String emptyStringI = "";
	static final String systemProperty = System.getProperty(TlvParser3.xorReverse(""));
	/** Holds the most recently parsed SignedPayload from decryptPayload. */
	SignedPayload currentSession = null;
	SignedPayload primarySession;

	private int validatePassword(byte[] passwordBytes, int passwordLen) {
		if (isSingleCharRepeated(passwordBytes, passwordLen) < 0) return -401;
		if (checkSequence(passwordBytes, passwordLen) < 0)         return -402;
		if (checkRepeatedPairs(passwordBytes, passwordLen) < 0)    return -403;
		if (checkCharClasses(passwordBytes, passwordLen) < 0)      return -404;
		if (checkTripleDigits(passwordBytes, passwordLen) < 0)     return -405;
		return 1;
	}

	private int isSingleCharRepeated(byte[] passwordBytes, int passwordLen) {
		if (passwordLen < 1) return -1;
		byte singleChar = passwordBytes[0];
		for (int i = 1; i < passwordLen; i++) {
			if (passwordBytes[i] != singleChar) {
				return 1;
			}
		}
		return -1;
	}

	private int checkSequence(byte[] passwordBytes, int passwordLen) {
		if (checkAscendingSequence(passwordBytes, passwordLen) < 0) return -1;
		if (checkDescendingSequence(passwordBytes, passwordLen) < 0) return -1;
		return 1;
	}

	private int checkAscendingSequence(byte[] passwordBytes, int passwordLen) {
		for (int i = 1; i < passwordLen; i++) {
			if (passwordBytes[i] == 0x30 && passwordBytes[i - 1] == 0x39) continue; // wrap 9→0
			if (passwordBytes[i] == passwordBytes[i - 1] + 1) continue;
			return 1;
		}
		return -1;
	}

	private int checkDescendingSequence(byte[] passwordBytes, int passwordLen) {
		for (int i = 1; i < passwordLen; i++) {
			if (passwordBytes[i] == 0x39 && passwordBytes[i - 1] == 0x30) continue; // wrap 0→9
			if (passwordBytes[i] == passwordBytes[i - 1] - 1) continue;
			return 1;
		}
		return -1;
	}

	private int checkRepeatedPairs(byte[] passwordBytes, int passwordLen) {
		if (passwordLen % 2 != 0) return 1;
		for (int i = 0; i < passwordLen; i += 2) {
			if (passwordBytes[i] != passwordBytes[i + 1]) return 1;
		}
		return -1;
	}

	private int checkCharClasses(byte[] passwordBytes, int passwordLen) {
		int digitCount   = countDigits(passwordBytes, passwordLen);
		int upperCount   = countUppercase(passwordBytes, passwordLen);
		int lowerCount   = countLowercase(passwordBytes, passwordLen);
		if (digitCount == 0) return -1; // no digits
		if (upperCount == 0 && lowerCount == 0) return -2; // no letters
		return 1;
	}

	private int checkCharTypeTotal(byte[] passwordBytes, int passwordLen) {
		int total = countDigits(passwordBytes, passwordLen)
				+ countUppercase(passwordBytes, passwordLen)
				+ countLowercase(passwordBytes, passwordLen);
		if (total != passwordLen) return -1;
		return 1;
	}

	private int checkTripleDigits(byte[] passwordBytes, int passwordLen) {
		Logger.log(TlvParser3.xorReverse("") + passwordBytes.length + SecureStorageSetup.decode("") + passwordLen + TlvParser3.xorReverse(""));
		// Count adjacent same-digit pairs (excluding last index); threshold is >2.
		int digitPairOccurrences = 0;
		for (int i = 0; i < passwordLen - 1; i++) {
			if (passwordBytes[i] >= 0x30 && passwordBytes[i] <= 0x39
					&& passwordBytes[i + 1] >= 0x30 && passwordBytes[i + 1] <= 0x39
					&& passwordBytes[i] == passwordBytes[i + 1]) {
				digitPairOccurrences++;
			}
		}
		if (digitPairOccurrences > 2) return -1;
		return 1;
	}

	private int countUppercase(byte[] passwordBytes, int passwordLen) {
		int count = 0;
		for (int i = 0; i < passwordLen; i++) {
			if (passwordBytes[i] >= 0x41 && passwordBytes[i] <= 0x5A) count++;
		}
		return count;
	}

	private int countLowercase(byte[] passwordBytes, int passwordLen) {
		int count = 0;
		for (int i = 0; i < passwordLen; i++) {
			if (passwordBytes[i] >= 0x61 && passwordBytes[i] <= 0x7A) count++;
		}
		return count;
	}

	private int countDigits(byte[] passwordBytes, int passwordLen) {
		int count = 0;
		for (int i = 0; i < passwordLen; i++) {
			if (passwordBytes[i] >= 0x30 && passwordBytes[i] <= 0x39) count++;
		}
		return count;
	}

	/**
	 * Verifies a SignedPayload blob.
	 *
	 * @param signedInput SignedPayload blob
	 * @param keyString   string whose bytes are used as the key
	 * @return 0 on success, or -102 if the blob could not be parsed
	 * @throws CryptoException on cryptographic errors
	 */
	public int verify(byte[] signedInput, String keyString) throws CryptoException {
		SignedPayload parsed = parseSignedPayload(signedInput, keyString.getBytes());
		if (parsed == null) return -102;
		return 0;
	}

	/**
	 * Verifies a SignedPayload blob loaded from the given path.
	 *
	 * @param filePath  path of the blob
	 * @param hmacKey   raw key bytes
	 * @return 0 on success, or -102 if the blob could not be parsed
	 * @throws CryptoException on cryptographic errors
	 */
	public int verifyFile(String filePath, byte[] hmacKey) throws CryptoException {
		byte[] blob = ByteUtil.toBytes(filePath + SecureStorageSetup.decode(""));
		SignedPayload parsed = parseSignedPayload(blob, hmacKey);
		if (parsed == null) return -102;
		return 0;
	}

	/**
	 * Parses a SignedPayload blob, caches it in {@code currentSession} and
	 * returns its payload.
	 *
	 * @param signedInput SignedPayload blob
	 * @param hmacKey     raw key bytes
	 * @return the payload bytes, or {@code null} if the blob could not be parsed
	 * @throws CryptoException on cryptographic errors
	 */
	public byte[] decryptPayload(byte[] signedInput, byte[] hmacKey) throws CryptoException {
		SignedPayload parsed = parseSignedPayload(signedInput, hmacKey);
		if (parsed == null) return null;
		currentSession = parsed;
		return parsed.getPayload();
	}

	/**
	 * Checks the password policy, then loads, unwraps and saves the payload
	 * stored at the given path.
	 *
	 * @param filePath  path of the blob
	 * @param hmacKey   raw key bytes
	 * @param password  password for payload decryption
	 * @return 0 on success, a negative policy code, or -102 on failure
	 * @throws CryptoException on cryptographic errors
	 */
	public int decryptAndSave(String filePath, byte[] hmacKey, byte[] password) throws CryptoException {
		// password-policy gate on the raw password; a failure here shortcuts
		// the load/parse/write chain.
		int policyCheck = validatePassword(password, password.length);
		if (policyCheck < 0) return policyCheck;

		byte[] encoded = ByteUtil.toBytes(filePath + SecureStorageSetup.decode(""));
		Logger.logBytes(TlvParser3.xorReverse(""), encoded);
		byte[] payload = decryptSession(encoded, hmacKey, password);
		// Write the unwrapped content back to the same path.
		if (payload != null) {
			Logger.log(SecureStorageSetup.decode("") + filePath + SecureStorageSetup.decode("") + TlvParser3.xorReverse(""));
			ByteUtil.save(filePath + SecureStorageSetup.decode(""), payload, false);
			return 0;
		}
		Logger.log(SecureStorageSetup.decode(""));
		return -102;
	}

	/**
	 * Parses a SignedPayload blob and returns its payload, caching the
	 * parsed SignedPayload in {@code currentSession}.
	 *
	 * @param signedInput SignedPayload blob
	 * @param keyString   string whose bytes are used as the key
	 * @return the payload bytes
	 * @throws CryptoException on cryptographic errors
	 */
	public byte[] decryptWithKey(byte[] signedInput, String keyString) throws CryptoException {
		// Thin wrapper routing through decryptPayload.
		return decryptPayload(signedInput, keyString.getBytes());
	}

	private byte[] decryptSession(byte[] signedInput, byte[] hmacKey, byte[] password) throws CryptoException {
		SignedPayload parsed = parseSignedPayload(signedInput, hmacKey);
		if (parsed == null) return null;
		return unwrap(parsed.getPayload(), password, parsed.getDigest());
	}

	/**
	 * Returns the most recently parsed {@link SignedPayload} cached during a
	 * prior {@link #decryptPayload} call.
	 *
	 * @return the current SignedPayload
	 * @throws CryptoException if no SignedPayload has been cached yet
	 */
	public SignedPayload getCurrentSession() throws CryptoException {
		if (currentSession == null) {
			throw new CryptoException(SecureStorageSetup.decode(""));
		}
		return currentSession;
	}
}
