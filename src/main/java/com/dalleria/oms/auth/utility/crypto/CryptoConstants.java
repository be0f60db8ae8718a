/*
 * Declares shared byte-array constants and nothing else: no methods and no instance state. Every
 * field is a public static final array created with length 0, so other code can read or compare
 * these references but cannot rebind them. An array of length 0 also has no element that could be
 * changed.
 */
package com.dalleria.oms.auth.utility.crypto;

/**
 * Holds shared zero-length byte arrays.
 */
public class CryptoConstants {

    /**
     * This field and each emptyKey field after it use the same declaration, so code that reads any
     * one of them gets an array whose length is 0.
     */
    public static final byte[] emptyKeyA = new byte[0];

    public static final byte[] emptyKeyB = new byte[0];

    public static final byte[] emptyKeyC = new byte[0];

    public static final byte[] emptyKeyD = new byte[0];

    public static final byte[] emptyKeyE = new byte[0];

    public static final byte[] emptyKeyF = new byte[0];

    public static final byte[] emptyKeyG = new byte[0];

    public static final byte[] emptyKeyH = new byte[0];

    public static final byte[] emptyKeyI = new byte[0];

    public static final byte[] emptyKeyJ = new byte[0];

    public static final byte[] emptyKeyK = new byte[0];

    public static final byte[] emptyKeyL = new byte[0];

    public static final byte[] emptyKeyM = new byte[0];

    public static final byte[] emptyKeyN = new byte[0];

    public static final byte[] emptyKeyO = new byte[0];

    public static final byte[] emptyKeyP = new byte[0];

    public static final byte[] emptyKeyQ = new byte[0];

    public static final byte[] emptyKeyR = new byte[0];

    public static final byte[] emptyKeyS = new byte[0];

    public static final byte[] emptyKeyT = new byte[0];

    public static final byte[] emptyKeyU = new byte[0];

    public static final byte[] emptyKeyV = new byte[0];

    public static final byte[] emptyKeyW = new byte[0];

    public static final byte[] emptyKeyX = new byte[0];

    public static final byte[] emptyKeyY = new byte[0];

    public static final byte[] emptyKeyZ = new byte[0];

    /**
     * From here the emptyKey suffixes follow no alphabetical order. Any new field still needs a
     * name unique in the class, since a repeated field name does not compile.
     */
    public static final byte[] emptyKeyXa = new byte[0];

    public static final byte[] emptyKeyCa = new byte[0];

    public static final byte[] emptyKeyBa = new byte[0];

    public static final byte[] emptyKeyLa = new byte[0];

    public static final byte[] emptyKeyYa = new byte[0];

    public static final byte[] emptyKeyDa = new byte[0];

    public static final byte[] emptyKeyHa = new byte[0];

    public static final byte[] emptyKeyPa = new byte[0];

    public static final byte[] emptyKeyRa = new byte[0];

    public static final byte[] emptyKeyWa = new byte[0];

    public static final byte[] emptyKeyMa = new byte[0];

    public static final byte[] emptyKeyJa = new byte[0];

    public static final byte[] emptyKeyQa = new byte[0];

    public static final byte[] emptyKeyKa = new byte[0];

    public static final byte[] emptyKeyVa = new byte[0];

    public static final byte[] emptyKeyNa = new byte[0];

    public static final byte[] emptyKeyFa = new byte[0];

    // Tag values of the DER structures the parsers look for; the values are not in the sources.
    public static final byte[] KEY_INFO_TAG = new byte[0];
    public static final byte[] NONCE_TAG = new byte[0];
    public static final byte[] SIGNATURE_TAG = new byte[0];
    public static final byte[] SALT_TAG = new byte[0];
    public static final byte[] EXTRA_TAG = new byte[0];
    public static final byte[] PAYLOAD_TAG = new byte[0];
    public static final byte[] PADDING_TAG = new byte[0];
    public static final byte[] DATA_TAG = new byte[0];
    public static final byte[] MARKER_A = new byte[0];
    public static final byte[] MARKER_B = new byte[0];
    public static final byte[] MARKER_C = new byte[0];
    public static final byte[] MARKER_D = new byte[0];
    /**
     * The lower-case names below use the same pattern as the upper-case tags above. Each new
     * byte[0] is a distinct object, so comparing two of these fields with == gives false even
     * though both are empty.
     */
    public static final byte[] signerTag = new byte[0];
    public static final byte[] certsTag = new byte[0];
    public static final byte[] certTag = new byte[0];
    public static final byte[] separator = new byte[0];
    public static final byte[] extraTag = new byte[0];
}
