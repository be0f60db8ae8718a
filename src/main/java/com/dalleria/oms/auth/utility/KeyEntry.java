/*
 * Packs four optional byte fields into a length-prefixed record, has SecureRandomSource seal it
 * under a wrap key, and opens such a handle back into its fields. encrypt writes the fields in the
 * order nonce, privateKey, extra, challenge, and create reads them back in that same order, so the
 * two must change together. Each field is a two-byte big-endian length followed by its bytes, and
 * the length 0xFFFF stands for a null field.
 */
package com.dalleria.oms.auth.utility;

import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.error.TlvException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The raw key handle of the authenticator: KHAccessToken, the private key (PKCS#8), the AppID and
 * the KeyID, sealed under the wrap key. The key handle leaves the authenticator only sealed.
 */
public class KeyEntry {
    /**
     * Number of fields in the record; too few bytes fail as truncated, and leftovers fail as
     * trailing bytes.
     */
    private static final int FIELDS = 4;

    private byte[] nonce;
    private byte[] privateKey;
    private byte[] extra;
    private byte[] challenge;

    public KeyEntry() {
    }

    /**
     * Opens a sealed key handle.
     *
     * @return the entry, or null if the key handle was not sealed under this wrap key
     */
    public static KeyEntry create(byte[] wrapKey, byte[] keyHandle) throws TlvException {
        if (wrapKey == null || keyHandle == null) {
            throw new TlvException("no wrap key or key handle");
        }
        byte[] plain;
        try {
            // A TlvException while opening becomes a null result, but a badly shaped plaintext
            // further down still throws.
            plain = SecureRandomSource.decrypt(wrapKey, keyHandle);
        } catch (TlvException e) {
            return null;
        }
        byte[][] fields = new byte[FIELDS][];
        int offset = 0;
        for (int i = 0; i < FIELDS; i++) {
            if (offset + 2 > plain.length) {
                throw new TlvException("key handle truncated");
            }
            int length = ((plain[offset] & 0xFF) << 8) | (plain[offset + 1] & 0xFF);
            offset += 2;
            // 0xFFFF carries no bytes, so offset stays just past the prefix and the field stays
            // null.
            if (length == 0xFFFF) {
                continue;
            }
            if (offset + length > plain.length) {
                throw new TlvException("key handle truncated");
            }
            fields[i] = Arrays.copyOfRange(plain, offset, offset + length);
            offset += length;
        }
        // Every byte must belong to one of the four fields.
        if (offset != plain.length) {
            throw new TlvException("key handle has trailing bytes");
        }
        KeyEntry entry = new KeyEntry();
        entry.nonce = fields[0];
        entry.privateKey = fields[1];
        entry.extra = fields[2];
        entry.challenge = fields[3];
        return entry;
    }

    /** Seals this entry under the wrap key and returns the key handle. */
    public byte[] encrypt(byte[] wrapKey) throws TlvException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : new byte[][]{nonce, privateKey, extra, challenge}) {
            if (field == null) {
                out.write(0xFF);
                out.write(0xFF);
                continue;
            }
            // 0xFFFF is kept for null fields, so the longest field that can be written is 0xFFFE
            // bytes.
            if (field.length >= 0xFFFF) {
                throw new TlvException("key handle field too long");
            }
            // write keeps only the low eight bits, so a 300-byte field gets the prefix 0x01 0x2C.
            out.write(field.length >> 8);
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        return SecureRandomSource.encrypt(wrapKey, out.toByteArray());
    }

    /** The KHAccessToken. */
    public byte[] getPublicKey() {
        // Returns the field set by setNonce, the first in the record, as the stored array itself
        // rather than a copy.
        return nonce;
    }

    public byte[] getAppData() {
        return extra;
    }

    /** The KeyID. */
    public byte[] getKeyHandle() {
        // The fourth field, set by setChallenge.
        return challenge;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }
}
