/*
 * Shared string constants for certificate storage locations. They are grouped as authority names,
 * absolute paths built by appending each authority's directory to one root constant, relative
 * directory forms, and USER subdirectory paths. Interface fields are implicitly public static
 * final compile-time constants, so changing the root moves every absolute path derived from it.
 */
package com.dalleria.oms.auth.utility.crypto;

public interface NpkiPaths {
    static final String KISA_NAME = "KISA";
    static final String YESSIGN_NAME = "yessign";
    static final String CROSSCERT_NAME = "CrossCert";
    static final String SIGNKOREA_NAME = "SignKorea";
    static final String TRADESIGN_NAME = "TradeSign";
    static final String KICA_NAME = "KICA";

    static final String NPKI_ROOT_PATH = "/sdcard/NPKI";
    static final String KISA_PATH = NPKI_ROOT_PATH + "/KISA";
    static final String YESSIGN_PATH = NPKI_ROOT_PATH + "/yessign";
    static final String CROSSCERT_PATH = NPKI_ROOT_PATH + "/CrossCert";
    static final String SIGNKOREA_PATH = NPKI_ROOT_PATH + "/SignKorea";
    static final String TRADESIGN_PATH = NPKI_ROOT_PATH + "/TradeSign";
    static final String KICA_PATH = NPKI_ROOT_PATH + "/KICA";

    /**
     * Relative forms, with no leading slash and no root prefix.
     */
    static final String YESSIGN_DIR = "NPKI/yessign";
    static final String CROSSCERT_DIR = "NPKI/CrossCert";
    static final String SIGNKOREA_DIR = "NPKI/SignKorea";
    static final String TRADESIGN_DIR = "NPKI/TradeSign";
    static final String EXTRA_PATH_1 = "";
    static final String EXTRA_PATH_2 = "";
    static final String EXTRA_PATH_3 = "";
    static final String EXTRA_PATH_4 = "";
    static final String EXTRA_PATH_5 = "";
    static final String EXTRA_PATH_6 = "";
    static final String USER_DIR = "USER";

    /**
     * These paths spell out the USER suffix rather than concatenating USER_DIR, so renaming
     * USER_DIR alone leaves them unchanged.
     */
    static final String YESSIGN_USER_PATH = NPKI_ROOT_PATH + "/yessign/USER";
    static final String CROSSCERT_USER_PATH = NPKI_ROOT_PATH + "/CrossCert/USER";
    static final String SIGNKOREA_USER_PATH = NPKI_ROOT_PATH + "/SignKorea/USER";
    static final String TRADESIGN_USER_PATH = NPKI_ROOT_PATH + "/TradeSign/USER";
    static final String NCASIGN_USER_PATH = NPKI_ROOT_PATH + "/NCASign/USER";
    static final String KICA_USER_PATH = NPKI_ROOT_PATH + "/KICA/USER";
}
