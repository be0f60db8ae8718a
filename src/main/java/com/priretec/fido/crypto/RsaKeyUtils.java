package com.priretec.fido.crypto;

import com.priretec.fido.error.TlvException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.command.UserNameKeyHandle;
import com.dalleria.oms.auth.storage2.KeyInfoColumns;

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
import java.security.spec.RSAPublicKeySpec;

import org.spongycastle.asn1.ASN1BitString;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class RsaKeyUtils {
	static { Security.addProvider(new BouncyCastleProvider()); }

	public static final String EMPTY_TEXT = "";
	private static final String EMPTY_KEY = "";

	protected static KeyPair generateKeyPair() throws TlvException {
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", EMPTY_KEY);
			keyPairGenerator.initialize(2048, SecureRandom.getInstance(EMPTY_KEY));
			return keyPairGenerator.generateKeyPair();
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, UserNameKeyHandle.decryptString(EMPTY_KEY), e.getMessage());
			throw new TlvException(KeyInfoColumns.decodeString(EMPTY_KEY));
		}
	}

	// Parses an encoded public key structure and returns the 256-byte modulus followed by the exponent.
	public static byte[] decodeSignature(byte[] signature) throws TlvException {
		ASN1Sequence sequence;
		try {
			sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(signature);
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, UserNameKeyHandle.decryptString(EMPTY_KEY), e.getMessage());
			throw new TlvException(KeyInfoColumns.decodeString(EMPTY_KEY));
		}

		if (!(sequence.getObjectAt(0) instanceof ASN1Sequence) || !(sequence.getObjectAt(1) instanceof DERBitString)) {
			throw new TlvException(UserNameKeyHandle.decryptString(EMPTY_KEY));
		}
		ASN1Sequence subSequence = (ASN1Sequence) sequence.getObjectAt(0);
		if (!(subSequence.getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
			throw new TlvException(KeyInfoColumns.decodeString(EMPTY_KEY));
		}
		ASN1ObjectIdentifier objectIdentifier = (ASN1ObjectIdentifier) subSequence.getObjectAt(0);
		if (!objectIdentifier.toString().equals(EMPTY_KEY)) {
			throw new TlvException(UserNameKeyHandle.decryptString(EMPTY_KEY));
		}
		DERBitString derBitString = (DERBitString) sequence.getObjectAt(1);
		ASN1InputStream asn1InputStream = new ASN1InputStream(derBitString.getBytes());
		ASN1Primitive primitive;
		try {
			primitive = asn1InputStream.readObject();
		} catch (IOException ioException) {
			OnePassLogger.e(EMPTY_TEXT, KeyInfoColumns.decodeString(EMPTY_KEY), ioException.getMessage());
			throw new TlvException(UserNameKeyHandle.decryptString(EMPTY_KEY));
		} finally {
			try {
				asn1InputStream.close();
			} catch (IOException ioException) {
			}
		}

		if (primitive instanceof ASN1Sequence) {
			ASN1Sequence keySequence = (ASN1Sequence) primitive;
			if (keySequence.size() == '\u0002') {
				if (!(keySequence.getObjectAt(0) instanceof ASN1Integer)
						|| !(keySequence.getObjectAt(1) instanceof ASN1Integer)) {
					throw new TlvException(KeyInfoColumns.decodeString(EMPTY_KEY));
				}
				ASN1Integer modulusInteger = (ASN1Integer) keySequence.getObjectAt(0);
				ASN1Integer exponentInteger = (ASN1Integer) keySequence.getObjectAt(1);
				BigInteger modulus = modulusInteger.getPositiveValue();
				BigInteger exponent = exponentInteger.getPositiveValue();
				byte[] modulusBytes = modulus.toByteArray();
				byte[] exponentBytes = exponent.toByteArray();
				byte[] result = new byte[exponentBytes.length + 256];
				// Skip the sign byte that BigInteger adds in front of a 2048-bit value
				if ((modulusBytes.length != 257 || modulusBytes[0] != 0)) {
					System.arraycopy(modulusBytes, 0, result, 0, 256);
					System.arraycopy(exponentBytes, 0, result, 256, exponentBytes.length);
				} else {
					System.arraycopy(modulusBytes, 1, result, 0, 256);
					System.arraycopy(exponentBytes, 0, result, 256, exponentBytes.length);
				}

				return result;
			}
		}
		throw new TlvException(UserNameKeyHandle.decryptString(EMPTY_KEY));
	}

	public static byte[] decodeOctetString(byte[] octetString) throws TlvException {
		DEROctetString derOctetString = null;

		try {
			derOctetString = (DEROctetString) ASN1Primitive.fromByteArray(octetString);
		} catch (IOException ioException) {
			OnePassLogger.e(EMPTY_TEXT, UserNameKeyHandle.decryptString(EMPTY_KEY), ioException.getMessage());
			throw new TlvException(KeyInfoColumns.decodeString(EMPTY_KEY));
		}

		return derOctetString.getOctets();
	}

	public static byte[] encodeOctetString(byte[] octetString) throws TlvException {
		if (octetString == null || octetString.length != 256) {
			return null;
		} else {
			DEROctetString derOctetString = new DEROctetString(octetString);

			try {
				return derOctetString.getEncoded();
			} catch (IOException ioException) {
				OnePassLogger.e(EMPTY_TEXT, KeyInfoColumns.decodeString(EMPTY_KEY), ioException.getMessage());
				throw new TlvException(UserNameKeyHandle.decryptString(EMPTY_KEY));
			}
		}
	}

	public static byte[] normalizePrivateKey(byte[] key) throws TlvException {
		try {
			PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(key);
			ASN1Primitive primitive = privateKeyInfo.parsePrivateKey().toASN1Primitive();
			return primitive.getEncoded();
		} catch (Exception e) {
			throw new TlvException(e.getMessage());
		}
	}

	public static void main(String[] args) throws TlvException, UnsupportedEncodingException {
		for (int count = 0; count < 10; ++count) {
			// keyPair 생성
			KeyPair keyPair = generateKeyPair();
			byte[] randomBytes = KeyInfoColumns.decodeString(EMPTY_KEY).getBytes(EMPTY_KEY);

			byte[] s = sign(randomBytes, keyPair.getPrivate());
			byte[] encodedSignature = encodeOctetString(s);
			byte[] signature = decodeOctetString(encodedSignature);
			byte[] encodedPublicKey = keyPair.getPublic().getEncoded();
			byte[] modulusAndExponent = decodeSignature(encodedPublicKey);
			PublicKey publicKey = decodePublicKey(modulusAndExponent);

			boolean verifyResult = verify(UserNameKeyHandle.decryptString(EMPTY_KEY).getBytes(EMPTY_KEY),
					signature, publicKey);
			if (!verifyResult) {
				System.out.println(KeyInfoColumns.decodeString(EMPTY_KEY));
			}
		}

		System.out.println(UserNameKeyHandle.decryptString(EMPTY_KEY));
	}

	public static PrivateKey decodePrivateKey(byte[] encodedKey) throws TlvException {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", EMPTY_KEY);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedKey);
			return keyFactory.generatePrivate(keySpec);
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, UserNameKeyHandle.decryptString(EMPTY_KEY), e.getMessage());
			throw new TlvException(KeyInfoColumns.decodeString(EMPTY_KEY));
		}
	}

	// Builds an RSA public key from a 256-byte modulus followed by the exponent.
	public static PublicKey decodePublicKey(byte[] encodedKey) throws TlvException {
		if (encodedKey == null || encodedKey.length < 257) {
			throw new TlvException(KeyInfoColumns.decodeString(EMPTY_KEY));
		} else {
            byte[] modulusArray = new byte[256];
            byte[] exponentArray = new byte[encodedKey.length - 256];
			System.arraycopy(encodedKey, 0, modulusArray, 0, 256);
			System.arraycopy(encodedKey, 256, exponentArray, 0, encodedKey.length - 256);
			BigInteger modulus = new BigInteger(1, modulusArray);
            BigInteger exponent = new BigInteger(1, exponentArray);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);

			try {
				KeyFactory keyFactory = KeyFactory.getInstance("RSA", EMPTY_KEY);
				return keyFactory.generatePublic(keySpec);
			} catch (Exception e) {
				OnePassLogger.e(EMPTY_TEXT, UserNameKeyHandle.decryptString(EMPTY_KEY), e.getMessage());
				throw new TlvException(KeyInfoColumns.decodeString(EMPTY_KEY));
			}
		}
	}

	public static byte[] extractPublicKeyData(byte[] subjectPublicKeyInfo) {
		ASN1BitString publicKeyData = SubjectPublicKeyInfo.getInstance(subjectPublicKeyInfo).getPublicKeyData();
		return publicKeyData.getBytes();
	}

	public static byte[] sign(byte[] challenge, PrivateKey privateKey) throws TlvException {
		try {
			Signature signature = Signature.getInstance(EMPTY_KEY, EMPTY_KEY);
			signature.initSign(privateKey);
			signature.update(challenge);
			return signature.sign();
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, KeyInfoColumns.decodeString(EMPTY_KEY), e.getMessage());
			throw new TlvException(UserNameKeyHandle.decryptString(EMPTY_KEY));
		}
	}

	public static boolean verify(byte[] challenge, byte[] signature, PublicKey publicKey) throws TlvException {
		try {
			Signature verification = Signature.getInstance(EMPTY_KEY, EMPTY_KEY);
			verification.initVerify(publicKey);
			verification.update(challenge);
			return verification.verify(signature);
		} catch (Exception e) {
			OnePassLogger.e(EMPTY_TEXT, UserNameKeyHandle.decryptString(EMPTY_KEY), e.getMessage());
			throw new TlvException(KeyInfoColumns.decodeString(EMPTY_KEY));
		}
	}
}
