/*
 * Passed to IOPAuthnrStatusListener.onAuthnrStart together with the authenticator's view and type.
 */
package com.dalleria.common.listener;

public interface IOPAuthnrCancelCallback {
    void onAuthnrCancel();
}
