/*
 * Checked exception carrying only a message, thrown by this package's codec, cipher and key
 * derivation code.
 */
package com.dalleria.oms.auth.utility.crypto;

/**
 * A failed cryptographic operation.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }
}
