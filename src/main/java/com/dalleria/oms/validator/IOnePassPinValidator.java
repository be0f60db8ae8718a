/*
 * Checks a PIN and reports the outcome through the given result callback.
 */
package com.dalleria.oms.validator;

/** A host app's own PIN rule, asked before a new PIN is accepted. */
public interface IOnePassPinValidator {
    void onValidate(byte[] pin, IOnePassPinValidateResultCallback callback);
}
