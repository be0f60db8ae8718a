package com.dalleria.oms;

import com.dalleria.oms.callback.IOPGetPinListener;
import com.dalleria.oms.validator.IOnePassPinValidator;

/** What a host app sets for the PIN: its own PIN source and its own PIN rule (none by default). */
public class OMSPinManager {
    private static IOPGetPinListener sGetPinListener = null;
    private static IOnePassPinValidator sValidator = null;

    public static void SetIOPGetPinListener(IOPGetPinListener listener) {
        sGetPinListener = listener;
    }

    public static IOPGetPinListener GetIOPGetPinListener() {
        return sGetPinListener;
    }

    public static void SetValidator(IOnePassPinValidator validator) {
        sValidator = validator;
    }

    public static IOnePassPinValidator GetValidator() {
        return sValidator;
    }
}
