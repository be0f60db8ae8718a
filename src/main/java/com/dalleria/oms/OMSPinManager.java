/*
 * Two static slots, a PIN listener and a PIN validator, both null and with no setter here, so both
 * getters always return null.
 */
package com.dalleria.oms;

import com.dalleria.oms.callback.IOPGetPinListener;
import com.dalleria.oms.validator.IOnePassPinValidator;

/** The PIN screens' own PIN source and PIN rule: none. */
public class OMSPinManager {
    private static IOPGetPinListener sGetPinListener = null;
    private static IOnePassPinValidator sValidator = null;

    public static IOPGetPinListener GetIOPGetPinListener() {
        return sGetPinListener;
    }

    public static IOnePassPinValidator GetValidator() {
        return sValidator;
    }
}
