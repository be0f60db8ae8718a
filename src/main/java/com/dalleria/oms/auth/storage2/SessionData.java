/*
 * Carries the fields of one session as a mutable bean: byte arrays for challenge, public key,
 * certificate and attestation, plus short, byte, int and boolean values, each with a getter and
 * setter. Setters check nothing. Getters return the stored array itself, so the caller and this
 * object share one array. toString lists every field between separator strings taken from TlvEntry
 * and from this class's own decodeString.
 */
package com.dalleria.oms.auth.storage2;

import com.dalleria.oms.auth.command.TlvEntry;

import java.util.Arrays;

public class SessionData {
    private byte[] attestation;
    private short authType;
    private byte[] certificate;
    private byte[] challenge;
    private byte flags;
    private short keyVersion;
    private byte[] publicKey;
    private short retryCounter;
    private short signAlgo;
    private short tokenLength;

    private byte status;
    private int lifetime;
    private int timestamp;
    private short pinLength;
    private short seqNo;

    private boolean enabled;
    private boolean verified;

    /**
     * Removes an alternating XOR mask from the end of the string backwards. The last character is
     * XORed with 0x2a, the one before it with 0x5e, and the pattern repeats. For a four-character
     * input, indexes 3 and 1 use 0x2a while indexes 2 and 0 use 0x5e; for example, 0x41 in the
     * last slot becomes 0x6b. The break before each write keeps odd lengths inside the array. A
     * null input throws a NullPointerException.
     */
    public static String decodeString(String str) {
        char[] characters = new char[str.length()];

        int i = characters.length - 1;
        int j;

        while (true) {

            if (i <= -1) break;
            characters[i] = (char) (str.charAt(i) ^ 0x2a);
            j = i - 1;
            if (j <= -1) break;
            characters[j] = (char) (str.charAt(j) ^ 0x5e);
            i = j - 1;
        }

        return new String(characters);
    }

    public short getPinLength() {
        return pinLength;
    }

    public short getTokenLength() {
        return tokenLength;
    }

    public short getKeyVersion() {
        return keyVersion;
    }

    public short getSignAlgorithm() {
        return signAlgo;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    /**
     * Appends the fields in a fixed order. Arrays go through Arrays.toString, so their contents
     * appear and a null array prints as "null". The separators alternate between
     * TlvEntry.decryptString and decodeString.
     */
    public String toString() {
        return "" + TlvEntry.decryptString("") + Arrays.toString(challenge) + decodeString("") + flags + TlvEntry.decryptString("") + Arrays.toString(publicKey) + decodeString("") + Arrays.toString(certificate) + TlvEntry.decryptString("") + timestamp + decodeString("") + pinLength + TlvEntry.decryptString("") + tokenLength + decodeString("") + status + TlvEntry.decryptString("") + lifetime + decodeString("") + keyVersion + TlvEntry.decryptString("") + authType + decodeString("") + seqNo + TlvEntry.decryptString("") + signAlgo + decodeString("") + retryCounter + TlvEntry.decryptString("") + Arrays.toString(attestation) + decodeString("") + enabled + TlvEntry.decryptString("") + verified + decodeString("");
    }

    public byte getFlags() {
        return flags;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setTokenLength(short length) {
        tokenLength = length;
    }

    public void setKeyVersion(short version) {
        keyVersion = version;
    }

    /**
     * Writes retryCounter, which getRetryCount reads back and toString prints after signAlgo.
     */
    public void setRetryCount(short count) {
        retryCounter = count;
    }

    public short getAuthType() {
        return authType;
    }

    public short getRetryCount() {
        return retryCounter;
    }

    public byte[] getAttestation() {
        return attestation;
    }

    public void setChallenge(byte[] value) {
        challenge = value;
    }

    public byte getStatus() {
        return status;
    }

    public void setPublicKey(byte[] value) {
        publicKey = value;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setPinLength(short length) {
        pinLength = length;
    }

    public int getLifetime() {
        return lifetime;
    }

    /**
     * Stores the short as given, so a value wrapped by an earlier cast to short is kept as is.
     */
    public void setSeqNo(short value) {
        seqNo = value;
    }

    public short getSeqNo() {
        return seqNo;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean value) {
        verified = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setAuthType(short type) {
        authType = type;
    }

    public void setSignAlgorithm(short algorithm) {
        signAlgo = algorithm;
    }

    public void setStatus(byte value) {
        status = value;
    }

    public void setFlags(byte value) {
        flags = value;
    }

    public void setLifetime(int value) {
        lifetime = value;
    }

    public void setAttestation(byte[] value) {
        attestation = value;
    }

    public void setCertificate(byte[] value) {
        certificate = value;
    }

    public void setTimestamp(int value) {
        timestamp = value;
    }

    /**
     * Passes its argument straight to decodeString, so it uses the same 0x2a/0x5e masks.
     */
    public static String decode(String s) {
        return decodeString(s);
    }
}
