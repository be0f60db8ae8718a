/*
 * Carries one attestation's public key, signature and flag bits in a mutable holder that checks
 * nothing. The getters hand back the same arrays the setters received, so a caller that edits an
 * array after storing it also changes this object's state.
 */
package com.dalleria.oms.auth.storage2;

import com.dalleria.oms.asm.store.AsmLogStrings;
import com.dalleria.oms.auth.utility.crypto.TlvParser;

import java.util.Arrays;

public class AttestationData {
    private int flags;
    private byte[] publicKey;
    private byte[] signature;

    public byte[] getPublicKey() {
        return this.publicKey;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    @Override
    public String toString() {
        // Arrays print element by element through Arrays.toString, and a null array prints as null
        // rather than failing.
        return AsmLogStrings.decode("") + Arrays.toString(this.publicKey) + TlvParser.xorDecode("") + this.flags + AsmLogStrings.decode("") + Arrays.toString(this.signature) + TlvParser.xorDecode("");
    }

    public int getFlags() {
        return this.flags;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
