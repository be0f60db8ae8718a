/*
 * The listener receives extras and a result callback, and answers by calling onSendPinData on that
 * callback.
 */
package com.dalleria.oms.callback;

import android.os.Bundle;

/** Set by the host app to hand the PIN to the ASM itself instead of the PIN screen. */
public interface IOPGetPinListener {
    void onSendPin(Bundle extras, IOPGetPinListenerResultCallBack callBack);
}
