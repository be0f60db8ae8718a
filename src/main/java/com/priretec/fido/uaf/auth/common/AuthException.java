/*
 * A checked exception that carries only a message and no cause; CryptoHelper reports its failures
 * as this.
 */
package com.priretec.fido.uaf.auth.common;

/**
 * A failure while reading or checking an authenticator's assertion.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }
}
