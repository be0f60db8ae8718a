/*
 * Contract for random string generators, with three length constants that are all set to 20.
 */
package com.dalleria.touchen.onepass.sdk.common;

public interface RandomStringSource {
    public static final int DEFAULT_LENGTH = 20;
    public static final int SERIAL_LENGTH = 20;
    public static final int TOKEN_LENGTH = 20;

    String getHexToken();

    String getNumericToken();

    String getTimestampDigits();
}
