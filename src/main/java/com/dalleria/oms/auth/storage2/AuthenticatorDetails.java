/*
 * Mutable holder for an authenticator's settings: a wrap key array, int index, key limit and
 * matcher mode, and byte-sized codes for attestation type, display mode, protection, user
 * verification and verification. Nothing is checked or derived, and each setter stores its
 * argument exactly as given. The wrap key array is shared with the caller rather than copied, so
 * later edits to that array show up here.
 */
package com.dalleria.oms.auth.storage2;

import com.dalleria.oms.asm.utility.LogTextCodec;
import com.dalleria.oms.auth.utility.crypto.DocumentParser;

import java.util.Arrays;

public class AuthenticatorDetails {
    /**
     * The byte fields are signed Java bytes, so a code from 128 to 255 stored through a (byte)
     * cast reads back negative; comparing against unsigned codes needs value & 255.
     */
    private byte attestType;
    private byte displayMode;
    private int index;
    private int maxKeys;
    private int matcherMode;
    private byte protection;
    private byte userVerif;
    private byte verification;
    private byte[] wrapKey;

    public byte[] getWrapKey() {
        return this.wrapKey;
    }

    public byte getProtection() {
        return this.protection;
    }

    public byte getDisplayMode() {
        return this.displayMode;
    }

    public byte getVerification() {
        return this.verification;
    }

    public byte getUserVerif() {
        return this.userVerif;
    }

    @Override
    public String toString() {
        // All nine fields are printed, with wrapKey rendered through Arrays.toString and the byte
        // codes shown as signed decimals; for example, a display mode of (byte) 0x80 prints as
        // -128.
        return DocumentParser.decodeString("") + Arrays.toString(this.wrapKey) + LogTextCodec.decode("") + this.maxKeys + DocumentParser.decodeString("") + this.index + LogTextCodec.decode("") + this.matcherMode + DocumentParser.decodeString("") + this.displayMode + LogTextCodec.decode("") + this.verification + DocumentParser.decodeString("") + this.userVerif + LogTextCodec.decode("") + this.protection + DocumentParser.decodeString("") + this.attestType + LogTextCodec.decode("");
    }

    public byte getAttestType() {
        return this.attestType;
    }

    public int getMaxKeys() {
        return this.maxKeys;
    }

    public void setUserVerif(byte userVerif) {
        this.userVerif = userVerif;
    }

    public int getMatcherMode() {
        return this.matcherMode;
    }

    public void setDisplayMode(byte displayMode) {
        this.displayMode = displayMode;
    }

    public int getIndex() {
        return this.index;
    }

    public void setProtection(byte protection) {
        this.protection = protection;
    }

    public void setVerification(byte verification) {
        this.verification = verification;
    }

    public void setWrapKey(byte[] wrapKey) {
        this.wrapKey = wrapKey;
    }

    public void setMatcherMode(int matcherMode) {
        this.matcherMode = matcherMode;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAttestType(byte attestType) {
        this.attestType = attestType;
    }

    public void setMaxKeys(int maxKeys) {
        this.maxKeys = maxKeys;
    }
}
