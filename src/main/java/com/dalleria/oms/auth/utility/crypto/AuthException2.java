/*
 * Checked exception type that carries only a message, with no cause attached.
 */
package com.dalleria.oms.auth.utility.crypto;

/**
 * A failed exchange with an authentication module.
 */
public class AuthException2 extends Exception {

    public AuthException2(String message) {
        super(message);
    }
}
