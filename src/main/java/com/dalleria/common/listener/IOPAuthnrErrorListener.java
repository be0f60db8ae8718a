/*
 * Reports an authenticator error by name, message, authenticator type and extras.
 */
package com.dalleria.common.listener;

import android.os.Bundle;

public interface IOPAuthnrErrorListener {
    void onAuthnrError(String name, String message, int authnrType, Bundle extras);
}
