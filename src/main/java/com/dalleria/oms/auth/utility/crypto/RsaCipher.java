package com.dalleria.oms.auth.utility.crypto;

import com.priretec.fido.tlv.AuthRequestPacket;
import com.dalleria.oms.asm.store.XorStrings;

/**
 * RSA 공개키 암호화 클래스
 */
public class RsaCipher {


	public static final int BLOCK_SIZE = 64;


	/**
	 * 공개키로 데이터 암호화
	 *
	 * @param key       RSA 공개키
	 * @param plaintext 평문 데이터
	 * @return 암호화된 데이터 (매 호출마다 다른 결과)
	 */
	public byte[] encrypt(CipherKey2 key, byte[] plaintext) throws CryptoException {
		int keyLengthBits = BigIntMath.bitLength(key.modulus, key.maxLength);
		int totalBytes = keyLengthBits - 1;

		byte[] padded = padRandom(plaintext, totalBytes);
		int[] paddedInt = toIntArray(padded);
		int[] encrypted = modPowPublic(key, paddedInt);

		return toByteArray(encrypted, keyLengthBits);
	}

	/**
	 * 개인키로 데이터 암호화 (서명 생성)
	 *
	 * @param key       RSA 개인키
	 * @param plaintext 평문 데이터
	 * @return 암호화된 데이터
	 */
	public byte[] encryptPrivate(CipherKey key, byte[] plaintext) throws CryptoException {
		int keyLengthBits = BigIntMath.bitLength(key.modulus, key.maxLength);
		int totalBytes = keyLengthBits - 1;

		byte[] padded = padSignature(plaintext, totalBytes);
		int[] paddedInt = toIntArray(padded);
		int[] encrypted = modPowPrivateChecked(key, paddedInt);

		return toByteArray(encrypted, keyLengthBits);
	}

	/**
	 * 개인키로 데이터 복호화
	 *
	 * @param key        RSA 개인키
	 * @param ciphertext 암호문
	 * @return 복호화된 평문
	 */
	public byte[] decryptPrivate(CipherKey key, byte[] ciphertext) throws CryptoException {
		int keyLengthBits = BigIntMath.bitLength(key.modulus, key.maxLength);

		if (keyLengthBits != ciphertext.length) {
			throw new CryptoException(XorStrings.decode(""));
		}

		int[] ciphertextInt = toIntArray(ciphertext);
		int[] decrypted = modPowCrt(key, ciphertextInt);

		return unpad(toByteArray(decrypted, keyLengthBits - 1));
	}

	// ==================== 패딩 ====================

	/**
	 * PKCS#1 v1.5 타입 2 패딩 (암호화용 - 난수 패딩)
	 * [0x02][N bytes non-zero random][0x00][data]
	 */
	public byte[] padRandom(byte[] data, int totalSize) throws CryptoException {
		int dataLen = data.length;

		if (dataLen > totalSize - 10) {
			throw new CryptoException(XorStrings.decode("") + dataLen +
					AuthRequestPacket.decode("") + totalSize);
		}

		int paddingLen = totalSize - dataLen - 2;
		RandomBytes rnd = new RandomBytes((short) 1);
		byte[] nonZeroBytes = rnd.nextBytes(paddingLen);

		// 0x00 바이트가 없도록 보장
		for (int i = 0; i < paddingLen; i++) {
			if (nonZeroBytes[i] == 0) {
				do {
					nonZeroBytes[i] = rnd.nextBytes(1)[0];
				} while (nonZeroBytes[i] == 0);
			}
		}

		byte[] result = new byte[totalSize];
		result[0] = (byte) 0x02;                                        // 블록 타입
		System.arraycopy(nonZeroBytes, 0, result, 1, paddingLen);       // 난수 패딩
		result[paddingLen + 1] = 0x00;                                  // 구분자
		System.arraycopy(data, 0, result, paddingLen + 2, dataLen);     // 데이터

		return result;
	}

	/**
	 * PKCS#1 v1.5 타입 1 패딩 (서명용 - 0xFF 패딩 + SHA-1 DigestInfo)
	 * [0x01][0xFF...][0x00][SHA-1 DigestInfo 35바이트]
	 */
	public byte[] padSignature(byte[] data, int totalSize) throws CryptoException {
		byte[] emptyPrefix = {};

		Sha1Digest sha1 = new Sha1Digest();
		byte[] hash = new byte[20];
		sha1.update(data, 0, data.length);
		sha1.digest(hash, 0);

		byte[] digestInfo = new byte[15 + 20];
		System.arraycopy(emptyPrefix, 0, digestInfo, 0, 15);
		System.arraycopy(hash, 0, digestInfo, 15, 20);

		if (totalSize < digestInfo.length + 10) {
			throw new CryptoException(
					XorStrings.decode("") + totalSize);
		}

		int paddingLen = totalSize - 2 - digestInfo.length;
		byte[] padding = new byte[paddingLen];
		for (int i = 0; i < paddingLen; i++) {
			padding[i] = (byte) 0xFF;
		}

		byte[] result = new byte[totalSize];
		result[0] = (byte) 0x01;                                    // 블록 타입
		System.arraycopy(padding, 0, result, 1, paddingLen);        // 0xFF 패딩
		result[totalSize - digestInfo.length - 1] = 0x00;           // 구분자
		System.arraycopy(digestInfo, 0, result, totalSize - digestInfo.length, digestInfo.length);

		return result;
	}

	/**
	 * RSA 언패딩 (0x02 및 0xFF 블록 모두 처리)
	 */
	public byte[] unpad(byte[] paddedData) throws CryptoException {
		if (paddedData.length < 10) {
			throw new CryptoException(XorStrings.decode(""));
		}

		int dataOffset;
		if (paddedData[0] == 0x02) {
			dataOffset = 1;
		} else {
			if (paddedData[1] != 0x00) {
				throw new CryptoException(
						AuthRequestPacket.decode("") + paddedData[0]);
			}
			dataOffset = 2;
		}

		// 패딩 바이트 건너뛰기 (0x00 구분자 찾기)
		int i;
		for (i = dataOffset; i < paddedData.length; i++) {
			if (paddedData[dataOffset++] == 0) {
				break;
			}
		}

		if (i == paddedData.length) {
			throw new CryptoException(
					XorStrings.decode(""));
		}

		if (dataOffset < 8) {
			throw new CryptoException(
					AuthRequestPacket.decode(""));
		}

		byte[] result = new byte[paddedData.length - dataOffset];
		System.arraycopy(paddedData, dataOffset, result, 0, paddedData.length - dataOffset);

		return result;
	}

	// ==================== 서명/검증 ====================

	/**
	 * RSA 서명 검증
	 *
	 * @param key       RSA 공개키 (검증용)
	 * @param data      서명 대상 데이터
	 * @param signature 서명
	 * @return 0: 성공, 음수: 실패
	 */
	public int verify(CipherKey2 key, byte[] data, byte[] signature) throws CryptoException {
		int keyLengthBits = BigIntMath.bitLength(key.modulus, key.maxLength);

		if (signature.length != keyLengthBits) {
			throw new CryptoException(
					AuthRequestPacket.decode(""));
		}

		int[] signatureInt = toIntArray(signature);
		int[] decrypted = modPowPublicChecked(key, signatureInt);

		byte[] decryptedBytes = toByteArray(decrypted, keyLengthBits - 1);

		byte[] expected = padSignature(data, keyLengthBits - 1);

		BerCodec codec = new BerCodec();
		return codec.compare(decryptedBytes, expected);
	}

	// ==================== 내부 연산 ====================

	/**
	 * 공개키를 이용한 모듈러 지수 연산
	 */
	public int[] modPowPublic(CipherKey2 key, int[] base) throws CryptoException {
		BigIntMath math = new BigIntMath();

		if (base.length > key.maxLength) {
			throw new CryptoException(AuthRequestPacket.decode("") +
					(base.length) + XorStrings.decode("") + (key.maxLength));
		}

		return math.modPow(
				base, base.length,
				key.publicExponent, key.publicExponent.length,
				key.modulus, key.modulus.length
		);
	}

	/**
	 * 개인키를 이용한 모듈러 지수 연산 (CRT 최적화 우선, 폴백으로 단순 방식)
	 */
	public int[] modPowPrivateChecked(CipherKey key, int[] base) throws CryptoException {
		if (base.length > key.maxLength) {
			throw new CryptoException(
					AuthRequestPacket.decode("")
							+ (base.length));
		}

		return modPowCrt(key, base);
	}

	/**
	 * 공개키 모듈러 지수 연산 (길이 검증 포함)
	 */
	public int[] modPowPublicChecked(CipherKey2 key, int[] base) throws CryptoException {
		if (base.length > key.maxLength) {
			throw new CryptoException(AuthRequestPacket.decode(""));
		}

		return modPowPublic(key, base);
	}

	// ==================== 유틸리티 ====================

	/**
	 * 바이트 배열을 int 배열로 변환 (리틀 엔디안)
	 */
	public static int[] toIntArray(byte[] data) {
		int[] result = new int[(data.length + 3) / 4];
		for (int i = 0; i < data.length; i++) {
			result[i >>> 2] ^= (data[data.length - i - 1] & 0xFF) << ((i & 3) * 8);
		}
		return result;
	}

	/**
	 * 바이트 배열을 int 배열로 변환 (오프셋 지원)
	 */
	public static int[] toIntArrayOffset(byte[] data, int skipBytes) {
		int[] result = new int[(data.length - skipBytes + 3) / 4];
		for (int i = 0; i < data.length - skipBytes; i++) {
			result[i >>> 2] ^= (data[data.length - i - 1] & 0xFF) << ((i & 3) * 8);
		}
		return result;
	}

	/**
	 * int 배열을 바이트 배열로 변환 (리틀 엔디안)
	 */
	public static byte[] toByteArray(int[] data, int byteLength) {
		byte[] result = new byte[byteLength];
		for (int i = 0; i < result.length; i++) {
			result[result.length - i - 1] = (byte) (data[i >>> 2] >>> ((i & 3) << 3) & 0xFF);
		}
		return result;
	}

	/**
	 * PKCS#1 v1.5 서명 검증 (JNI 호출)
	 *
	 * @param signature  서명 데이터
	 * @param message    원본 메시지
	 * @param publicKey  공개키 (DER 형식)
	 * @return 검증 결과
	 * @throws Exception 예외 발생 시
	 */
	public static int verifyPkcs1(byte[] signature, byte[] message, byte[] publicKey) throws Exception {
		DerReader derReader = new DerReader(publicKey);
		byte[] modulus = derReader.readBody();

		int hashAlgo = 0;
		if (derReader.hashName.equals("")) {
			hashAlgo = 2;
		} else if (derReader.hashName.equals("")) {
			hashAlgo = 20;
		}

		int result = KSNative.nativePkcs1Verify(
				signature, signature.length,
				modulus, modulus.length,
				message, message.length,
				hashAlgo
		);

		if (result < 0) {
			throw new Exception(XorStrings.decode("") + result);
		}

		return result;
	}

	public int[] modPowCrt(CipherKey key, int[] base) throws CryptoException {
		BigIntMath math = new BigIntMath();

		if (base.length > key.maxLength) {
			throw new CryptoException(XorStrings.decode("") + (base.length));
		}

		// CRT 파라미터가 없는 경우 단순 모듈러 지수 연산으로 폴백
		if (key.dpLen == 0 || key.dqLen == 0 || key.qInvLen == 0) {
			return math.modPowSimple(base, key.exponentBits, key.modulus);
		}

		// Montgomery 형식으로 변환 후 P로 지수 연산
		int[] baseCopy = new int[base.length];
		System.arraycopy(base, 0, baseCopy, 0, base.length);
		int[] dp = math.toMontgomery(baseCopy, baseCopy.length, key.primeP, key.primePLen);
		dp = math.modPow(dp, dp.length, key.dp, key.dpLen, key.primeP, key.primePLen);

		// Montgomery 형식으로 변환 후 Q로 지수 연산
		System.arraycopy(base, 0, baseCopy, 0, base.length);
		int[] dq = math.toMontgomery(baseCopy, baseCopy.length, key.primeQ, key.primeQLen);
		dq = math.modPow(dq, dq.length, key.dq, key.dqLen, key.primeQ, key.primeQLen);

		// CRT 결합 계산
		int pLen = math.trimmedLength(dp, dp.length, key.primeP, key.primePLen);
		int mLen = math.subtractMagnitude(math.workA, pLen, dq, dq.length);

		if (math.compareMagnitude(math.workB, mLen, key.primeP, key.primePLen) > 0) {
			mLen = math.subtractMagnitude(math.workB, mLen, key.primeP, key.primePLen);
		}

		int[] reduced = math.reduceMod(math.workB, mLen, key.qInv, key.qInvLen);
		int[] converted = math.toMontgomery(reduced, reduced.length, key.primeP, key.primePLen);
		int[] reducedQ = math.reduceMod(converted, converted.length, key.primeQ, key.primeQLen);

		mLen = math.trimmedLength(dq, dq.length, reducedQ, reducedQ.length);

		int[] result = new int[mLen];
		System.arraycopy(math.workA, 0, result, 0, mLen);
		return result;
	}
}
