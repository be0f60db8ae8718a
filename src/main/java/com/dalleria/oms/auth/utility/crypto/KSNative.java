/*
 * Declares JNI entry points for PBE decoding, Diffie-Hellman key agreement, PKCS#1 signing,
 * verification and encryption, all backed by a native library loaded when the class initializes.
 * The only Java logic, verifySignature, parses signedData as DER and picks a mode value from its
 * status text. It then passes the buffers and their lengths to nativePkcs1Verify, turning a
 * negative result into an exception.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.oms.asm.command.Extension;
import com.dalleria.oms.asm.context.FailAuthContext;

public class KSNative {
	static native int nativePbeDecode(byte bytesBuf[], byte encKey[], int privKeyType, byte encInfo[], int algorithm);

	static native int nativeGetDHPubKey(byte dhPub[]);

	static native int nativeGetDHK(byte iv[], byte serverPubKey[]);

	static native int nativePkcs1Sign(byte cert[], byte sig[], int certLen, byte signedData[], int privKeyType, int signedDataLen);

	static native int nativePkcs1SignOther(byte cert[], byte sig[], int certLen, byte signedData[], int privKeyType, int signedDataLen);

	static native int nativePkcs1SignWithHash(byte cert[], byte sig[], int certLen, byte signedData[], int privKeyType, int signedDataLen);

	static native int nativePkcs1SignOtherWithHash(byte cert[], byte sig[], int certLen, byte signedData[], int privKeyType, int signedDataLen);

	static native int nativePkcs1Verify(byte cert[], int certLen, byte sig[], int sigLen, byte encKey[], int privKeyType, int runAnalysis);

	static native int nativeEmeEncrypt(byte bytesBuf[], byte encKey[], int privKeyType, byte encInfo[], int runAnalysis);

	public static int verifySignature(byte cert[], byte sig[], byte signedData[]) throws Exception {
		DerObject x509 = new DerReader(signedData);
		int runAnalysis = 0;
		// One recognized status text selects mode 8, another mode 9, and anything else 0.
		if (x509.statusText.equals("")) {
			runAnalysis = 8;
		} else {
			if (x509.statusText.equals("")) {
				runAnalysis = 9;
			} else {
				runAnalysis = 0;
			}
		}

		int ret = KSNative.nativePkcs1Verify(cert, cert.length, signedData, signedData.length, sig, sig.length, runAnalysis);
		Logger.log(Extension.decodeString("") + ret);
		// Negative results raise an exception; zero and positive results are returned unchanged.
		if (ret < 0) {
			throw new Exception(FailAuthContext.decodeString(""));
		}

		return ret;
	}

	static {
		// Runs once, on first use of the class. If the library can't be loaded,
		// UnsatisfiedLinkError is thrown and none of the natives can be called.
		System.loadLibrary(FailAuthContext.decodeString(""));
	}
}
