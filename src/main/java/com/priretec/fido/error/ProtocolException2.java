/*
 * Subclass of TlvException carrying only a message; its error code is always 0.
 */
package com.priretec.fido.error;

/**
 * A malformed protocol message.
 */
public class ProtocolException2 extends TlvException {

    public ProtocolException2() {
        super();
    }

    public ProtocolException2(String message) {
        super(message);
    }
}
