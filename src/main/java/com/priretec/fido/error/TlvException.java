/*
 * Being unchecked, it passes through any method signature. errorCode is fixed at construction and
 * read back through getErrorCode, and the message goes to RuntimeException.
 */
package com.priretec.fido.error;

/**
 * A failure while reading or writing a TLV message, with an optional status code.
 * Unchecked: its callers throw it from methods that declare only
 * {@link ProtocolException2}, and catch it around code that throws that subclass.
 */
public class TlvException extends RuntimeException {

    /**
     * 0 whenever a constructor without a code is used.
     */
    private final int errorCode;

    public TlvException() {
        this(0, null);
    }

    public TlvException(String message) {
        this(0, message);
    }

    public TlvException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
