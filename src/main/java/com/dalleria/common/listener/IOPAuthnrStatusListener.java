/*
 * Paired callbacks around an authenticator run; only the start callback also receives an
 * IOPAuthnrCancelCallback.
 */
package com.dalleria.common.listener;

import android.os.Bundle;
import android.view.View;

public interface IOPAuthnrStatusListener {
    void onAuthnrStart(View view, int authnrType, IOPAuthnrCancelCallback cancelCallback, Bundle extras);

    void onAuthnrFinish(View view, int authnrType, Bundle extras);
}
