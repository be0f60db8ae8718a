/*
 * Turns an AuthData description plus key material into a SessionData and hands it to
 * AuthDatabase.storeAuthenticator. That call writes the authenticator row and its certificate
 * chunks in one transaction. clear removes the same AAID through removeAuthenticator. The setter
 * names are SessionData's own; readSession and storeAuthenticator pair them with the authenticator
 * columns.
 */
package com.dalleria.oms.auth.utility;

import android.content.Context;

import com.priretec.fido.model.AuthBlock;
import com.priretec.fido.model.AuthData;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.SessionData;

/**
 * Installs an authenticator described by its metadata into the authenticator's store, and removes it.
 */
public class AuthenticatorHelper {
    /**
     * Each entry of info.getCodes() is compared against these two values to set the two
     * attestation flags; other codes are ignored.
     */
    private static final short ATTESTATION_BASIC_FULL = 15879;
    private static final short ATTESTATION_BASIC_SURROGATE = 15880;

    /**
     * @param info           the metadata (aaid, version, algorithms, attestation types, ...)
     * @param attestationKey the attestation private key, as stored
     * @param certChunks     the attestation certificate chain
     * @param wrapKey        the key that seals this authenticator's key handles
     */
    public static boolean register(Context context, AuthData info, byte[] attestationKey, byte[][] certChunks,
                                   byte[] wrapKey, short authenticatorType, byte maxKeyHandles, short index) {
        // The message string, turned into bytes with the platform charset, becomes the AAID key.
        // Without it there is no key, so nothing is stored.
        if (info == null || info.getMessage() == null) {
            return false;
        }
        SessionData s = new SessionData();
        s.setChallenge(info.getMessage().getBytes());
        // The index is narrowed to one byte, which keeps its low 8 bits; e.g. 258 is stored as 2.
        s.setFlags((byte) index);
        s.setAuthType(authenticatorType);
        s.setPinLength(info.getMode());
        s.setSignAlgorithm(info.getLevel());
        s.setRetryCount(info.getCount());
        s.setKeyVersion(info.getKeyLength());
        s.setTokenLength(info.getFlags());
        s.setSeqNo(info.getVersion());
        s.setAttestation(info.getToken() != null ? info.getToken().getBytes() : null);
        s.setStatus(maxKeyHandles);
        // A list holding both codes sets both flags, which getAuthenticator later reports as
        // attestType 3.
        if (info.getCodes() != null) {
            for (short code : info.getCodes()) {
                if (code == ATTESTATION_BASIC_FULL) {
                    s.setEnabled(true);
                } else if (code == ATTESTATION_BASIC_SURROGATE) {
                    s.setVerified(true);
                }
            }
        }
        // The user verification value is the OR of every block's index across all groups; e.g.
        // blocks with 2 and 4 give 6. Null groups and null blocks are skipped.
        int userVerification = 0;
        if (info.getBlocks() != null) {
            for (AuthBlock[] blocks : info.getBlocks()) {
                if (blocks == null) {
                    continue;
                }
                for (AuthBlock block : blocks) {
                    if (block != null) {
                        userVerification |= block.getIndex();
                    }
                }
            }
        }
        s.setLifetime(userVerification);
        s.setPublicKey(attestationKey);
        s.setCertificate(wrapKey);
        // The registration counter starts at 0, so isCounterAllowed accepts any later value above
        // 0.
        s.setTimestamp(0);
        // Re-registering an existing AAID replaces its row and its certificate chunks together.
        return AuthDatabase.getInstance(context).storeAuthenticator(s, certChunks);
    }

    public static boolean clear(Context context, byte[] aaid) {
        return AuthDatabase.getInstance(context).removeAuthenticator(aaid);
    }
}
