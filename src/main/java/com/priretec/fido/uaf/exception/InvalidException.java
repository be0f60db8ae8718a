/*
 * Checked exception that keeps an int code, readable through getErrorCode, and folds it with an
 * optional class name into the message.
 */
package com.priretec.fido.uaf.exception;

/**
 * A protocol object that fails its checks; the code tells which check.
 */
public class InvalidException extends Exception {

    private final int errorCode;

    public InvalidException(int errorCode) {
        this(errorCode, null);
    }

    public InvalidException(int errorCode, String className) {
        // For example, (-11, "Policy") gives the message "Policy: -11", while a null name leaves
        // just "-11".
        super(className == null ? String.valueOf(errorCode) : className + ": " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
