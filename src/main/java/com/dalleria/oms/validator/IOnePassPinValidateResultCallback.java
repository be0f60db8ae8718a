/*
 * Reports a PIN check as a success or as an error message, each with extras.
 */
package com.dalleria.oms.validator;

import android.os.Bundle;

public interface IOnePassPinValidateResultCallback {
    void onSuccess(Bundle extras);

    void onError(String message, Bundle extras);
}
