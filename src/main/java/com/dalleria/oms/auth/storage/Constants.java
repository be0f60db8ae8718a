/*
 * A holder of public static final constants: twelve String fields and six byte array fields, all
 * reached through static access.
 */
package com.dalleria.oms.auth.storage;

public class Constants {

    public static final String emptyStringD = "";
    public static final String emptyStringM = "";
    public static final String emptyStringX = "";
    public static final String emptyStringJ = "";
    public static final String emptyStringU = "";
    public static final String emptyStringQ = "";
    public static final String emptyStringT = "";
    public static final String emptyStringN = "";
    public static final String emptyStringE = "";
    public static final String emptyStringF = "";
    public static final String emptyStringI = "";
    public static final String emptyStringO = "";
    /**
     * Each byte array is built once, when the class is initialized, by String.getBytes with the
     * platform default charset; final fixes only the reference, so the array contents stay
     * writable.
     */
    public static final byte[] emptyBytesA = "".getBytes();
    public static final byte[] emptyBytesW = "".getBytes();
    public static final byte[] emptyBytesV = "".getBytes();
    public static final byte[] emptyBytesL = "".getBytes();
    public static final byte[] emptyBytesP = "".getBytes();
    public static final byte[] emptyBytesR = "".getBytes();
}
