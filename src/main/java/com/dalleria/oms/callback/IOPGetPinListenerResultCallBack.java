/*
 * Receives the PIN bytes and extras passed back from an IOPGetPinListener.
 */
package com.dalleria.oms.callback;

import android.os.Bundle;

public interface IOPGetPinListenerResultCallBack {
    void onSendPinData(byte[] pin, Bundle extras);
}
