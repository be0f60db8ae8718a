package com.dalleria.oms.auth.utility.crypto;

/**
 * Holds shared zero-length byte arrays.
 */
public class CryptoConstants {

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

}
