/*
 * Receives a numeric result code, its message and a Bundle of extra values.
 */
package com.dalleria.touchen.onepass.biocertmanager.callback;

import android.os.Bundle;

/**
 * 인증서 발급/갱신 결과 콜백
 */
public interface IOPResultCallback {
    void onResult(int errorCode, String errorMsg, Bundle values);
}
