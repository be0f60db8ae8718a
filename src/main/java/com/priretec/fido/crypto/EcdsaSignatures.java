/*
 * Converts and checks elliptic-curve key and signature encodings for a curve whose R and S values
 * fit in 32 bytes each, and wraps the provider's key generation, signing and verification. A
 * public key goes from a SubjectPublicKeyInfo DER blob into extractPublicKeyBits, which checks the
 * algorithm and curve OIDs and returns the raw point. That point then goes into parsePublicKey,
 * which rebuilds a key object from it. Signatures move between DER form and a fixed 64-byte R||S
 * form through derToRawSignature and toDerSignature. Each provider-backed method logs the
 * exception message and rethrows a TlvException that does not carry the original cause.
 */
package com.priretec.fido.crypto;

import com.priretec.fido.error.TlvException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.storage.SecureStorageSetup;
import com.dalleria.oms.auth.utility.crypto.BigIntMath;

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

public class EcdsaSignatures {

	static {
		// Runs once at class load, so the provider is registered before any method here looks up
		// algorithms by provider name.
		Security.addProvider(new BouncyCastleProvider());
		//BouncyCastle added

	}

	/**
	 * These constants are passed as the algorithm, provider, curve, OID and charset names and as
	 * the log and message arguments throughout the class.
	 */
	public static final String EMPTY_TEXT_I = "";
	public static final String EMPTY_TEXT_V = "";
	private static final String EMPTY_TEXT = "";

	/**
	 * Builds a fresh key pair on the named curve using a SecureRandom instance. Any lookup or
	 * initialization failure surfaces only as TlvException.
	 */
	protected static KeyPair generateKeyPair() throws TlvException {
		try {
			var keyPairGenerator = KeyPairGenerator.getInstance(EMPTY_TEXT, EMPTY_TEXT);
			ECParameterSpec ecParams = ECNamedCurveTable.getParameterSpec(EMPTY_TEXT);
			keyPairGenerator.initialize(ecParams, SecureRandom.getInstance(EMPTY_TEXT));
			return keyPairGenerator.generateKeyPair();
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V), e.getMessage());
			throw new TlvException(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I));
		}
	}

	/**
	 * Expects SEQUENCE { SEQUENCE { OID, params }, BIT STRING }, the layout PublicKey.getEncoded
	 * produces for X.509 keys. Input that does not parse as a sequence is rejected here instead of
	 * failing with a ClassCastException further on.
	 */
	public static byte[] extractPublicKeyBits(byte[] publicKeyEnc) throws TlvException {
		ASN1Sequence seq = null;

		try {
			seq = (ASN1Sequence) ASN1Primitive.fromByteArray(publicKeyEnc);
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V), e.getMessage());
			throw new TlvException(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I));
		}

		// subjectPublicKeyInfo ASN1 파싱 검증
		if (!(seq.getObjectAt(0) instanceof ASN1Sequence) || !(seq.getObjectAt(1) instanceof DERBitString)) {
			throw new TlvException(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I));
		}

		ASN1Sequence algIdentifier = (ASN1Sequence) seq.getObjectAt(0);

		// algorithm 파싱 검증
		if (!(algIdentifier.getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
			throw new TlvException(SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V));
		}

		// algorithm 연산 알고리즘 확인
		if (!((ASN1ObjectIdentifier) algIdentifier.getObjectAt(0)).toString().equals(EMPTY_TEXT)) {
			throw new TlvException(SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V));
		}

		// algorithm parameter 확인
		if (!((ASN1ObjectIdentifier) algIdentifier.getObjectAt(1)).toString().equals(EMPTY_TEXT)) {
			// The second element of the algorithm identifier is read as an OID naming the curve,
			// so a key on any other curve is refused.
			throw new TlvException(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I));
		}

		// public key extract
		DERBitString pubKeyBits = (DERBitString) seq.getObjectAt(1);

		// getBytes returns the bit string's content bytes, which for an EC key is the point
		// encoding that parsePublicKey accepts.
		return pubKeyBits.getBytes();
	}

	/**
	 * Reads the first 32 bytes as R and the next 32 as S. Any bytes past 64 are ignored, and input
	 * shorter than 64 bytes is refused.
	 */
	public static byte[] toDerSignature(byte[] sig) throws TlvException {
		// sign origin data check
		if (sig == null || sig.length < 64)
			throw new TlvException();

		// extract R & S
		byte[] rBytes = new byte[32];
		byte[] sBytes = new byte[32];
		System.arraycopy(sig, 0, rBytes, 0, 32);
		System.arraycopy(sig, 32, sBytes, 0, 32);

		// convert to BigInteger
		BigInteger r = new BigInteger(1, rBytes);
		// Signum 1 keeps a leading byte of 0x80 or above positive. ASN1Integer then adds the 0x00
		// pad that DER needs, so R = 0x80 followed by 31 zero bytes encodes as 33 content bytes.
		BigInteger s = new BigInteger(1, sBytes);

		// build DER structure
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(r));
		v.add(new ASN1Integer(s));

		try {
			if (false)
				throw (IOException) null;
			return new DERSequence(v).getEncoded(SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V));
		} catch (IOException e) {
			OnePassLogger.e(EMPTY_TEXT, BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I), e.getMessage());
			throw new TlvException(SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V));
		}
	}

	/**
	 * Runs 1000 rounds of generate, sign, DER to raw to DER, re-parse of the public key from its
	 * encoded form, and verify. It prints both signature lengths when a round fails.
	 */
	public static void main(String[] args) throws TlvException, UnsupportedEncodingException {
		for (int i = 0; i < 1000; i++) {
			KeyPair kp = generateKeyPair();
			PrivateKey privateKey = kp.getPrivate();
			PublicKey publicKey = kp.getPublic();

			// load data
			byte[] data = SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V).getBytes(EMPTY_TEXT);

			byte[] DERsignature = sign(data, privateKey);

			// test DER->Raw-> DER
			byte[] RAWsignature = derToRawSignature(DERsignature);
			RAWsignature = toDerSignature(RAWsignature);
			publicKey = parsePublicKey(extractPublicKeyBits(publicKey.getEncoded()));

			if (!verify(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I).getBytes(EMPTY_TEXT), RAWsignature, publicKey)) {
				System.out.println(new StringBuilder().insert(0, SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V)).append(DERsignature.length).append(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I)).append(RAWsignature.length)
						.toString());
			}

		}
		System.out.println(SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V));

	}

	/**
	 * Expects a PKCS#8 DER private key and returns it through the provider's KeyFactory.
	 */
	public static PrivateKey parsePrivateKey(byte[] der) throws TlvException {
		try {
			return KeyFactory.getInstance(EMPTY_TEXT, EMPTY_TEXT).generatePrivate(new PKCS8EncodedKeySpec(der));
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I), e.getMessage());
			throw new TlvException(SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V));
		}
	}

	/**
	 * Accepts only the uncompressed point form, which starts with 0x04 and is followed by X and Y.
	 */
	public static PublicKey parsePublicKey(byte[] pubKeyEnc) throws TlvException {
		// pk data check
		if (pubKeyEnc == null || pubKeyEnc[0] != 0x04) {
			throw new TlvException(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I));
		}

		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance(EMPTY_TEXT, EMPTY_TEXT);
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V), e.getMessage());
			throw new TlvException(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I));
		}

		ECParameterSpec ecParameters = ECNamedCurveTable.getParameterSpec(EMPTY_TEXT);

		// make ECPoint
		ECPoint ecPoint = ecParameters.getCurve().decodePoint(pubKeyEnc);

		// decodePoint has already checked that the point lies on the curve, and the spec pairs
		// that point with the same curve parameters.
		ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(ecPoint, ecParameters);

		try {
			return (ECPublicKey) keyFactory.generatePublic(publicKeySpec);
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V), e.getMessage());
			throw new TlvException(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I));
		}
	}

	/**
	 * Inverse of toDerSignature: it turns a DER SEQUENCE of two INTEGERs into R and S, each
	 * right-aligned in 32 bytes.
	 */
	public static byte[] derToRawSignature(byte[] sigDER) throws TlvException {
		ASN1Sequence seq = null;

		try {
			seq = (ASN1Sequence) ASN1Primitive.fromByteArray(sigDER);
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I), e.getMessage());
			throw new TlvException(SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V));
		}

		BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
		BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();

		// toByteArray is minimal two's complement, so a value can come out shorter than 32 bytes
		// or as 33 bytes with a leading 0x00.
		byte[] rBytes = r.toByteArray();
		byte[] sBytes = s.toByteArray();

		byte[] raw = new byte[64];

		// error check
		if (rBytes.length > 33 || sBytes.length > 33) {
			// Anything longer than 33 bytes cannot fit in a 32-byte half, even after the sign byte
			// is dropped.
			throw new TlvException(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I));
		}
		// With a leading 0x00, as in 33 bytes, that byte is skipped and 32 bytes fill raw[0..31].
		// Without it, a 31-byte R starts at offset 1 and raw[0] stays zero.
		if (rBytes[0] == 0x00) {
			System.arraycopy(rBytes, 1, raw, 32 - (rBytes.length - 1), rBytes.length - 1);
		} else {
			System.arraycopy(rBytes, 0, raw, 32 - rBytes.length, rBytes.length);
		}

		// Same alignment for S inside raw[32..63]. For example, a 31-byte S is copied to offset 64
		// − 31 = 33.
		if (sBytes[0] == 0x00) {
			System.arraycopy(sBytes, 1, raw, 64 - (sBytes.length - 1), sBytes.length - 1);
		} else {
			System.arraycopy(sBytes, 0, raw, 64 - sBytes.length, sBytes.length);
		}

		return raw;
	}

	/**
	 * Returns the provider's signature bytes, which derToRawSignature then parses as DER.
	 */
	public static byte[] sign(byte[] data, PrivateKey privateKey) throws TlvException {
		try {
			var signature = Signature.getInstance(EMPTY_TEXT, EMPTY_TEXT);
			signature.initSign(privateKey);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V), e.getMessage());
			throw new TlvException(BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I));
		}
	}

	/**
	 * Returns false when the signature does not match. A malformed signature or an unusable key
	 * throws TlvException instead.
	 */
	public static boolean verify(byte[] originData, byte[] signature, PublicKey publicKey) throws TlvException {
		try {
			var sig = Signature.getInstance(EMPTY_TEXT, EMPTY_TEXT);
			sig.initVerify(publicKey);
			sig.update(originData);
			return sig.verify(signature);
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, BigIntMath.decode(EcdsaSignatures.EMPTY_TEXT_I), e.getMessage());
			throw new TlvException(SecureStorageSetup.decode(EcdsaSignatures.EMPTY_TEXT_V));
		}
	}

}
