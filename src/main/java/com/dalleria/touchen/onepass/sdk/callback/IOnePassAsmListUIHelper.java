package com.dalleria.touchen.onepass.sdk.callback;

/**
 * Set by the host app (OnePassManager.setASMListUIHelper) to fill a customised authenticator
 * list screen.
 */
public interface IOnePassAsmListUIHelper {
}
