/*
 * Turns SDK result codes into what the host app sees: getTypedCode returns the code unchanged, and
 * getErrorMessage ignores the context and builds the text, so code 7 gives "error 7".
 */
package com.dalleria.touchen.onepass.sdk.common;

import android.content.Context;

/**
 * The SDK's result codes as the host app receives them.
 */
public class RaonResultCode {

    /**
     * @return the text for {@code code}; the SDK ships no message resources, so the text names
     *         the code
     */
    public static String getErrorMessage(int code, Context context) {
        return "error " + code;
    }

    /**
     * @return the code the host app receives for the SDK's internal {@code code}
     */
    public static int getTypedCode(int code) {
        return code;
    }
}
