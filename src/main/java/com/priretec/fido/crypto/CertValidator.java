/*
 * Single-method contract: validate returns whether the chain passes and may throw the unchecked
 * TlvException.
 */
package com.priretec.fido.crypto;

import com.priretec.fido.error.TlvException;

/** Checks a certificate chain against trusted roots. */
public interface CertValidator {
	boolean validate(String[] trustedRoots, byte[][] chain) throws TlvException;
}
