/*
 * Concrete certificate manager, kept as a process-wide singleton over OPCertManagerHelper's shared
 * state.
 */
package com.dalleria.touchen.onepass.biocertmanager;

import android.content.Context;

/**
 * 생체인증서 관리자 (발급, 갱신, PKCS#1 / PKCS#7 / PDF 서명)
 */
public class OPBioCertManager extends OPCertManagerHelper {

    private static OPBioCertManager instance = null;

    public OPBioCertManager(Context context) {
        super(context);
    }

    public static OPBioCertManager getInstance(Context context) {
        // Lazy and unsynchronized; a later non-null context replaces the stored one, while a null
        // one keeps it.
        if (instance == null) {
            instance = new OPBioCertManager(context);
        } else if (context != null) {
            instance.context = context;
        }
        return instance;
    }
}
