/*
 * Callbacks that the dialog invokes on its host: cancel, lockout, success, or an error code passed
 * on.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger;

/** What the fingerprint dialog reports to the screen that shows it. */
public interface FingerPrintInterface {
    void onCancel();

    void onLockout();

    void onOk();

    void passError(int error);
}
