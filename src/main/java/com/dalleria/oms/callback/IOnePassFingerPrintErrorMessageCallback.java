/*
 * Returns the error text to show, given the code, the message and the fail count.
 */
package com.dalleria.oms.callback;

/** Lets the host app word the fingerprint error shown to the user. */
public interface IOnePassFingerPrintErrorMessageCallback {
    String onAuthenticationError(int errorCode, String errorMessage, int failCount);
}
