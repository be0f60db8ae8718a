/*
 * Wraps JCA ECDSA operations on the spongycastle provider. Key generation, signing and
 * verification produce and consume DER signatures, while derToRawSignature and rawToDerSignature
 * convert between DER and a fixed 64-byte layout: r in bytes 0..31 and s in bytes 32..63, both
 * big-endian. extractPublicKeyBytes pulls the encoded point out of an X.509 SubjectPublicKeyInfo,
 * and decodePublicKey rebuilds a PublicKey on a named curve from such an uncompressed point.
 * Failures are logged and rethrown as TlvException, so callers catch one checked type.
 */
package com.priretec.fido.crypto;

import com.priretec.fido.error.TlvException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.store.AsmLogStrings;
import com.dalleria.oms.asm.store.AsmMessages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;

/**
 * BC(bouncycastle) 프로바이더(spongycastle 로 대체) 사용하여 
 * ECDSA signature 생성 (RAW and DER signature)
 */
public class EcdsaUtil {

	public static final String emptyStringE = "";
	private static final String emptyStringV = "";
	public static final String emptyStringI = "";

	static {
		// spongycastle 범용 프로바이더 util
		Security.addProvider(new BouncyCastleProvider());
	}

	// 키 생성
	protected static KeyPair generateKeyPair() throws TlvException {
		// The generator gets a named-curve parameter spec plus an explicit SecureRandom, and any
		// lookup or initialisation failure is logged and turned into TlvException.
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("", "");
			kpg.initialize(ECNamedCurveTable.getParameterSpec(""), SecureRandom.getInstance(""));
			return kpg.generateKeyPair();
		} catch (Exception e) {
			OnePassLogger.e("", AsmLogStrings.decode(""), e.getMessage());
			throw new TlvException(AsmMessages.decode(""));
		}
	}

	/**
	 * SubjectPublicKeyInfo 에서 공개 키만 추출
	 *
	 * @param subjectPublicKeyInfo
	 * @return 공개 키
	 */
	public static byte[] extractPublicKeyBytes(byte[] subjectPublicKeyInfo) throws TlvException {
		ASN1Sequence sequence;
		try {
			// A parse error or a top-level object that is not a SEQUENCE becomes TlvException
			// here, because the ClassCastException is caught by the same handler.
			sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(subjectPublicKeyInfo);
		} catch (Exception e) {
			OnePassLogger.e("", AsmLogStrings.decode(""), e.getMessage());
			throw new TlvException(AsmMessages.decode(""));
		}
		if (!(sequence.getObjectAt(0) instanceof ASN1Sequence)
				|| !(sequence.getObjectAt(1) instanceof DERBitString))
			throw new TlvException(AsmMessages.decode(""));

		ASN1Sequence algorithmId = (ASN1Sequence) sequence.getObjectAt(0);
		if (!(algorithmId.getObjectAt(0) instanceof ASN1ObjectIdentifier))
			throw new TlvException(AsmLogStrings.decode(""));
		// Element 0 of the AlgorithmIdentifier is the algorithm OID and element 1 the curve
		// parameter OID, and both must equal the expected strings, so keys of any other algorithm
		// or curve are rejected.
		if (!((ASN1ObjectIdentifier) algorithmId.getObjectAt(0)).toString().equals(""))
			throw new TlvException(AsmLogStrings.decode(""));
		if (!((ASN1ObjectIdentifier) algorithmId.getObjectAt(1)).toString().equals(""))
			throw new TlvException(AsmMessages.decode(""));

		// The bit string content is the encoded EC point, the form decodePublicKey takes.
		return ((DERBitString) sequence.getObjectAt(1)).getBytes();
	}

	/**
	 * DER signature 를RAW 형식으로 변환
	 *
	 * @param derSignature DER 서명
	 * @return raw signature (R and S)
	 */
	public static byte[] derToRawSignature(byte[] derSignature) throws TlvException {
		ASN1Sequence sequence;
		try {
			sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(derSignature);
		} catch (Exception e) {
			OnePassLogger.e("", AsmMessages.decode(""), e.getMessage());
			throw new TlvException(AsmLogStrings.decode(""));
		}
		BigInteger r = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue();
		BigInteger s = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue();

		// R and S 를 큰 엔디안 형식 바이트 배열(총 64바이트)로 변환
		byte[] rBytes = r.toByteArray();
		// toByteArray is minimal two's complement, so a 32-byte value with its top bit set comes
		// out as 33 bytes led by 0x00, and a small value can be shorter than 32 bytes.
		byte[] sBytes = s.toByteArray();
		byte[] rawSignature = new byte[64];

		if (rBytes.length > 33 || sBytes.length > 33)
			throw new TlvException(AsmMessages.decode(""));
		// r is right-aligned in bytes 0..31 and a leading zero sign byte is dropped: a 33-byte r
		// starting with 0x00 copies its last 32 bytes to offset 0, and a 31-byte r copies to
		// offset 1, leaving byte 0 as zero padding.
		if (rBytes[0] == 0)
			System.arraycopy(rBytes, 1, rawSignature, 32 - (rBytes.length - 1), rBytes.length - 1);
		else
			System.arraycopy(rBytes, 0, rawSignature, 32 - rBytes.length, rBytes.length);

		// s is placed the same way, right-aligned in bytes 32..63.
		if (sBytes[0] == 0)
			System.arraycopy(sBytes, 1, rawSignature, 64 - (sBytes.length - 1), sBytes.length - 1);
		else
			System.arraycopy(sBytes, 0, rawSignature, 64 - sBytes.length, sBytes.length);
		return rawSignature;
	}

	/**
	 * Repeats 1000 times: generate a key, sign, convert the DER signature to raw and back, rebuild
	 * the public key from the encoded point, then verify. A failed check prints both signature
	 * lengths, since DER length varies with r and s.
	 */
	public static void main(String[] args) throws TlvException, UnsupportedEncodingException {
		for (int i = 0; i < 1000; i++) {
			KeyPair pair = generateKeyPair();
			byte[] derSignature = signData(AsmLogStrings.decode("").getBytes(""), pair.getPrivate());
			byte[] roundTripSignature = rawToDerSignature(derToRawSignature(derSignature));

			byte[] publicKeyBytes = extractPublicKeyBytes(pair.getPublic().getEncoded());
			PublicKey publicKey = decodePublicKey(publicKeyBytes);
			boolean result = verifySignature(AsmMessages.decode("").getBytes(""), roundTripSignature, publicKey);

			if (!result)
				System.out.println(AsmLogStrings.decode("") + derSignature.length + AsmMessages.decode("") + roundTripSignature.length);
		}
		System.out.println(AsmLogStrings.decode(""));
	}


	/**
	 * RAW 서명을 DER 형식의 ecdsa 서명으로 변환
	 *
	 * @param rawSignature raw signature (R and S, 64바이트)
	 * @return DER ecdsa signature
	 */
	public static byte[] rawToDerSignature(byte[] rawSignature) throws TlvException {
		// Only the first 64 bytes are read, so longer input is accepted and its tail is ignored.
		if (rawSignature == null || rawSignature.length < 64)
			throw new TlvException(AsmMessages.decode(""));

		byte[] rBytes = new byte[32];
		byte[] sBytes = new byte[32];

		System.arraycopy(rawSignature, 0, rBytes, 0, 32);
		System.arraycopy(rawSignature, 32, sBytes, 0, 32);

		// Signum 1 reads each half as unsigned, so a half with its top bit set stays positive; the
		// DER INTEGER then gains a leading 0x00, e.g. r starting 0x80 encodes as 33 value bytes.
		BigInteger r = new BigInteger(1, rBytes);
		BigInteger s = new BigInteger(1, sBytes);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(r));
		v.add(new ASN1Integer(s));

		try {
			return new DERSequence(v).getEncoded(AsmLogStrings.decode(""));
		} catch (IOException e) {
			OnePassLogger.e("", AsmMessages.decode(""), e.getMessage());
			throw new TlvException(AsmLogStrings.decode(""));
		}
	}

	/**
	 * pkcs#8 형식 ec 개인 키에서 개인 키 개체 생성
	 *
	 * @param encodedPKCS8Key pkcs#8 형식 개인 키 바이트 배열
	 * @return 개인 키 개체 반환
	 */
	public static PrivateKey decodePrivateKey(byte[] encodedPKCS8Key) throws TlvException {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("", "");
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedPKCS8Key);
			return keyFactory.generatePrivate(keySpec);
		} catch (Exception e) {
			OnePassLogger.e("", AsmLogStrings.decode(""), e.getMessage());
			throw new TlvException(AsmMessages.decode(""));
		}
	}


	/**
	 * 타원형 곡선 표준 형식의 공개 키에서 공개 키 객체 생성
	 *
	 * @param pubKeyBytes 타원형 곡선 표준 형식의 공개 키 바이트 배열
	 * @return 공개 키 객체 반환
	 */
	public static PublicKey decodePublicKey(byte[] pubKeyBytes) throws TlvException {
		// 0x04 is the SEC1 prefix of an uncompressed point (0x04 followed by X and Y), so
		// compressed or other encodings are rejected.
		if (pubKeyBytes == null || pubKeyBytes[0] != 0x04)
			throw new TlvException(AsmLogStrings.decode(""));

		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("", "");
		} catch (Exception e) {
			OnePassLogger.e("", AsmMessages.decode(""), e.getMessage());
			throw new TlvException(AsmLogStrings.decode(""));
		}

		ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("");
		// decodePoint sits outside both try blocks, so whatever it throws on bad point bytes is
		// not converted to TlvException.
		ECPoint point = ecSpec.getCurve().decodePoint(pubKeyBytes);
		java.security.spec.KeySpec keySpec = new ECPublicKeySpec(point, ecSpec);
		try {
			return (ECPublicKey) keyFactory.generatePublic(keySpec);
		} catch (Exception e) {
			OnePassLogger.e("", AsmMessages.decode(""), e.getMessage());
			throw new TlvException(AsmLogStrings.decode(""));
		}
	}

	/**
	 * 개인 키로 데이터에 서명
	 *
	 * @param data       업로드 데이터
	 * @param privateKey 개인 키
	 * @return DER 서명
	 */
	public static byte[] signData(byte[] data, PrivateKey privateKey) throws TlvException {
		try {
			// The result is the provider's DER SEQUENCE of r and s, not the raw 64-byte form;
			// derToRawSignature converts it when raw is needed.
			Signature signature = Signature.getInstance("", "");
			signature.initSign(privateKey);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			OnePassLogger.e("", AsmMessages.decode(""), e.getMessage());
			throw new TlvException(AsmLogStrings.decode(""));
		}
	}

	/**
	 * 공개 키로 데이터에 대한 서명 확인
	 *
	 * @param data      업로드 데이터
	 * @param signature 서명
	 * @param publicKey 공개 키
	 * @return 서명이 유효하면 true
	 */
	public static boolean verifySignature(byte[] data, byte[] signature, PublicKey publicKey) throws TlvException {
		try {
			// A signature that simply does not match returns false; setup errors, an unusable key
			// or an unparsable signature throw and are wrapped as TlvException.
			Signature signatureObject = Signature.getInstance("", "");
			signatureObject.initVerify(publicKey);
			signatureObject.update(data);
			return signatureObject.verify(signature);
		} catch (Exception e) {
			OnePassLogger.e("", AsmLogStrings.decode(""), e.getMessage());
			throw new TlvException(AsmMessages.decode(""));
		}
	}

}
