/*
 * Holds, for one key ID, the encrypted salt and encrypted certificate PIN hash that
 * PinDBHelper.getData reads from separate columns; either may be null.
 */
package com.dalleria.oms.asm.api.dialog.ui.pin;

/** The certificate PIN kept for a key: the encrypted salt (SR) and the encrypted PIN hash. */
public class PinDBData {
    private final byte[] encSR;
    private final byte[] encHash;

    public PinDBData(byte[] encSR, byte[] encHash) {
        this.encSR = encSR;
        this.encHash = encHash;
    }

    public byte[] getEncSR() {
        return encSR;
    }

    public byte[] getEncHash() {
        return encHash;
    }
}
