package com.dalleria.oms.auth.utility.crypto;

/**
 * 페이로드 인코딩 클래스
 */
public class PayloadEncoder {
	/**
	 * Payload data를 XOR 난독화
	 * @param payload 원본 페이로드
	 * @return 난독화된 페이로드
	 */
	public byte[] xorWithKey(byte[] payload) {
		byte[] xorKey = {};

		byte[] result = new byte[payload.length];

		for (int i = 0, j = 0; i < payload.length; i++, j++) {
			if (j >= 16) {
				j = 0;
			}
			result[i] = (byte) (payload[i] ^ xorKey[j]);
		}
		return result;
	}

	/**
	 * 페이로드 인코딩 (서명 포함)
	 * @param modulus 모듈러스
	 * @param signedData 서명된 데이터
	 * @return 인코딩된 페이로드
	 */
	public byte[] encode(byte[] modulus, SignedPayload signedData) throws CryptoException {
		return encodeWithLabel(modulus, signedData, null);
	}

	/**
	 * 페이로드 인코딩 (라벨 포함)
	 * @param modulus 모듈러스
	 * @param signedData 서명된 데이터
	 * @param label 라벨
	 * @return 인코딩된 페이로드
	 */
	public byte[] encodeWithLabel(byte[] modulus, SignedPayload signedData, String label) throws CryptoException {
		DerReader reader = new DerReader(modulus);
		byte[] encodedModulus = reader.readPayload();
		byte[] digest = signedData.getDigest();

		return encodeFields(encodedModulus, digest, label);
	}

	/**
	 * 페이로드 인코딩 (DER 파서 재사용)
	 * @param reader DER 파서
	 * @param signedData 서명된 데이터
	 * @param label 라벨
	 * @return 인코딩된 페이로드
	 */
	public byte[] encodeParsed(DerReader reader, byte[] signedData, String label) {
		byte[] encodedModulus = reader.readPayload();
		return encodeFields(encodedModulus, signedData, label);
	}

	/**
	 * 필드 인코딩
	 */
	public byte[] encodeFields(byte[] encodedModulus, byte[] signedData, String label) {
		byte[] payload;
		int labelOffset;

		if (label == null) {
			payload = new byte[encodedModulus.length + 3 + signedData.length];
		} else {
			payload = new byte[encodedModulus.length + 3 + signedData.length + label.length()];
		}
		labelOffset = encodedModulus.length + 2 + signedData.length;

		// 인코딩된 모듈러스
		payload[0] = (byte) (encodedModulus.length & 0xFF);
		System.arraycopy(encodedModulus, 0, payload, 1, encodedModulus.length);

		// 서명
		payload[encodedModulus.length + 1] = (byte) signedData.length;
		System.arraycopy(signedData, 0, payload, encodedModulus.length + 2, signedData.length);

		// 라벨 또는 종료 바이트
		if (label != null) {
			byte[] labelBytes = xorWithKey(label.getBytes());
			payload[labelOffset] = (byte) (labelBytes.length & 0xFF);
			System.arraycopy(labelBytes, 0, payload, labelOffset + 1, labelBytes.length);
			return payload;
		}
		payload[labelOffset] = 0x00;
		return payload;
	}
}
