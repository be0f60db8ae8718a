/*
 * getCode gives 0 for the message-only constructor; any int is accepted, with no range check.
 */
package com.dalleria.common.error;

/**
 * An SDK failure with its result code. Thrown where no method declares it,
 * so it is unchecked.
 */
public class OPException extends RuntimeException {

    private final int code;

    public OPException(String message) {
        this(message, 0);
    }

    public OPException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
