/*
 * Holds one stored authenticator record as a mutable bean: three byte arrays and an int counter,
 * each set and read through plain accessors. Each getter hands back the very array the matching
 * setter stored, so any change a caller makes to that array shows up in the record.
 */
package com.dalleria.oms.auth.storage2;

import com.dalleria.oms.asm.context.LocalFailCountContext;
import com.dalleria.oms.asm.store.RecordStringDecoder;

import java.util.Arrays;

public class AuthRecord2 {
    private byte[] attestation;
    private int counter;
    private byte[] keyHandle;
    private byte[] publicKey;

    public byte[] getAttestation() {
        return this.attestation;
    }

    public byte[] getPublicKey() {
        return this.publicKey;
    }

    public byte[] getKeyHandle() {
        return this.keyHandle;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public void setAttestation(byte[] attestation) {
        this.attestation = attestation;
    }

    /**
     * Joins the fields in a fixed order: the arrays go through Arrays.toString, which prints a
     * null array as "null", and the counter goes in as a number. Separator strings between them
     * come from the two decoder helpers.
     */
    public String toString() {
        return "" + RecordStringDecoder.decode("") + Arrays.toString(this.attestation) + LocalFailCountContext.decode("") + Arrays.toString(this.publicKey) + RecordStringDecoder.decode("") + Arrays.toString(this.keyHandle) + LocalFailCountContext.decode("") + this.counter + RecordStringDecoder.decode("");
    }

    public int getCounter() {
        return this.counter;
    }

    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }

    /**
     * Stores the value as given, with no range check, so negative values are kept too.
     */
    public void setCounter(int counter) {
        this.counter = counter;
    }
}
