/*
 * Contract for a key store addressed by byte-array key ids. Implementations create, look up,
 * prepare for signing, sign with and remove keys. getLastKey takes no id, and Sign takes only
 * data.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger.tee;

import com.priretec.fido.error.TlvException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A key store that keeps the authenticator's keys out of the app (FingerKeyChain, FingerKeyChainRSA).
 */
public interface TEE {

    byte[] Sign(byte[] data) throws TlvException;

    void createKey(byte[] keyId) throws TlvException;

    byte[] getLastKey();

    PrivateKey getPrivateKey(byte[] keyId) throws TlvException;

    PublicKey getPublicKey(byte[] keyId);

    void readyToSign(byte[] keyId) throws TlvException;

    void removeKey(byte[] keyId);
}
