/*
 * Mutable holder for one registration: certificate, signature and attestation data arrays, an int
 * counter and flags, and a long timestamp. Setters store references without copying or checking
 * them, and getters return those same arrays, so a record can share buffers with whatever code
 * built it.
 */
package com.dalleria.oms.auth.storage2;

import com.priretec.fido.crypto.AuthenticatorInfoNames;
import com.dalleria.oms.auth.utility.crypto.TlvParser3;

import java.util.Arrays;

public class RegistrationRecord {
    private byte[] attestationData;
    private byte[] certificate;
    private int counter;
    private int flags;
    private byte[] signature;
    private long timestamp;

    public byte[] getCertificate() {
        return this.certificate;
    }

    public byte[] getAttestationData() {
        return this.attestationData;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    @Override
    public String toString() {
        // Prints certificate, counter, flags, signature, timestamp and attestation data in that
        // order, with arrays rendered element by element and null arrays as null.
        return TlvParser3.xorReverse("") + Arrays.toString(this.certificate) + AuthenticatorInfoNames.decode("") + this.counter + TlvParser3.xorReverse("") + this.flags + AuthenticatorInfoNames.decode("") + Arrays.toString(this.signature) + TlvParser3.xorReverse("") + this.timestamp + AuthenticatorInfoNames.decode("") + Arrays.toString(this.attestationData) + TlvParser3.xorReverse("");
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getCounter() {
        return this.counter;
    }

    public void setAttestationData(byte[] attestationData) {
        this.attestationData = attestationData;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
