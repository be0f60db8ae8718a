/*
 * Defines the SDK's checked exception and a lookup that turns a short result code into display
 * text. Codes 0 to 7 and 255 each get text from one of two metadata decode helpers, and any other
 * value falls back to its decimal digits.
 */
package com.dalleria.touchen.onepass.sdk.error;

import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.priretec.fido.uaf.metadata.VerificationMethodDescriptor;

/**
 * Carries only a message string, so the numeric code travels separately and goes through
 * describeCode.
 */
public class SdkException extends Exception {
    public static final short CODE_0 = 0;
    public static final short CODE_1 = 1;
    public static final short CODE_2 = 2;
    public static final short CODE_3 = 3;
    public static final short CODE_4 = 4;
    public static final short CODE_5 = 5;
    public static final short CODE_6 = 6;
    public static final short CODE_7 = 7;
    public static final short CODE_255 = 255;
    private static final long serialVersionUID = 1;
    final String detail = "";

    public SdkException(String message) {
        super(message);
    }

    /**
     * Codes not listed in the switch return their decimal text, so describeCode((short) 42) yields
     * "42". Even-numbered cases and 255 use VerificationMethodDescriptor, and odd ones use
     * MetadataStatement.
     */
    public static String describeCode(short s) {
        MetadataStatement.decode("");
        switch (s) {
            case 0:
                return VerificationMethodDescriptor.decode("");
            case 1:
                return MetadataStatement.decode("");
            case 2:
                return VerificationMethodDescriptor.decode("");
            case 3:
                return MetadataStatement.decode("");
            case 4:
                return VerificationMethodDescriptor.decode("");
            case 5:
                return MetadataStatement.decode("");
            case 6:
                return VerificationMethodDescriptor.decode("");
            case 7:
                return MetadataStatement.decode("");
            case 255:
                return VerificationMethodDescriptor.decode("");
            default:
                return String.valueOf(s);
        }
    }

    @Override
    public String getMessage() {
        // Concatenating with an empty string turns a null message into the four-character text
        // "null", so callers never receive null here.
        return "" + super.getMessage();
    }
}
