/*
 * Checked exception holding an int code and an optional message; when no message is given, the
 * code itself becomes the exception's message.
 */
package com.priretec.fido.uaf.exception;

/**
 * A UAF client failure with its error code.
 */
public class UAFException extends Exception {

    private final int errorCode;
    private final String errorMessage;
    private String additionalInfo;

    public UAFException(int errorCode) {
        this(errorCode, null);
    }

    public UAFException(int errorCode, String errorMessage) {
        // For example, new UAFException(5) has getMessage "5" while getErrorMessage stays null, so
        // branch on the code, not the message.
        super(errorMessage == null ? String.valueOf(errorCode) : errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
}
