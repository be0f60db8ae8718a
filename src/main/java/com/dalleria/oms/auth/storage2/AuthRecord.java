/*
 * Mutable holder for one stored record: a payload byte array, an int counter and three shorts for
 * kind, size and status. The class never checks these fields against each other, so size is not
 * derived from the payload length, and the payload array is shared with the caller rather than
 * copied.
 */
package com.dalleria.oms.auth.storage2;

import com.dalleria.oms.asm.FieldSeparators;
import com.dalleria.oms.asm.store.StoreStrings;

import java.util.Arrays;

public class AuthRecord {
    private int counter;
    private short kind;
    private byte[] payload;
    private short size;
    private short status;

    public byte[] getPayload() {
        return this.payload;
    }

    public short getStatus() {
        return this.status;
    }

    public short getKind() {
        return this.kind;
    }

    @Override
    public String toString() {
        // Every field is rendered in the order payload, counter, size, status, kind, with the
        // helper-supplied text between them; a null payload prints as null.
        return FieldSeparators.decode("") + Arrays.toString(this.payload) + StoreStrings.decode("") + this.counter + FieldSeparators.decode("") + this.size + StoreStrings.decode("") + this.status + FieldSeparators.decode("") + this.kind + StoreStrings.decode("");
    }

    public short getSize() {
        return this.size;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public void setKind(short kind) {
        this.kind = kind;
    }

    public int getCounter() {
        return this.counter;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setSize(short size) {
        this.size = size;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
