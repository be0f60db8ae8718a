/*
 * Tests SignHandler on sign commands for one seeded authenticator and one stored key record. Each
 * command carries a fresh nonce from AuthVerifier and two key handles: one foreign, and one that
 * is a KeyEntry encrypted with a wrap key. On the TEE path the handler is called twice with the
 * same command. The first call returns null and reports the key id; the second returns an
 * assertion whose ECDSA signature the test checks against the in-memory TEE key. Other tests use a
 * software key, a wrong wrap key and a command without a transaction.
 */
package com.dalleria.oms.auth.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.oms.asm.api.dialog.ui.mfinger.tee.TEE;
import com.dalleria.oms.auth.command.SignCmdResponse;
import com.dalleria.oms.auth.command.SignCommand;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.AuthRecord2;
import com.dalleria.oms.auth.storage2.SessionData;
import com.dalleria.oms.auth.utility.KeyEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SignHandlerTest {
    private static final byte[] AAID = "ABCD#0003".getBytes();
    private static final byte[] KEY_ID = "key-id-0001".getBytes();
    private static final byte[] KH_ACCESS_TOKEN = "kh-access-token".getBytes();
    private static final byte[] WRAP_KEY = "wrap-key".getBytes();

    /** A key store held in memory, as FingerKeyChain holds it in the device. */
    static class MemoryTee implements TEE {
        /**
         * One EC key pair serves every key id. The key id arguments are ignored, except that
         * createKey records its id.
         */
        final KeyPair keys;
        byte[] lastKey;

        MemoryTee() throws Exception {
            keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        }

        /**
         * Uses SHA256withECDSA so that the test can check the assertion with getPublicKey.
         */
        public byte[] Sign(byte[] data) {
            try {
                Signature s = Signature.getInstance("SHA256withECDSA");
                s.initSign(keys.getPrivate());
                s.update(data);
                return s.sign();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only records the requested id, which RegisterProcessorTest reads back.
         */
        public void createKey(byte[] keyId) {
            lastKey = keyId;
        }

        public byte[] getLastKey() {
            return lastKey;
        }

        public PrivateKey getPrivateKey(byte[] keyId) {
            return keys.getPrivate();
        }

        public PublicKey getPublicKey(byte[] keyId) {
            return keys.getPublic();
        }

        /**
         * No-op: the single key is always ready to sign.
         */
        public void readyToSign(byte[] keyId) {
        }

        public void removeKey(byte[] keyId) {
        }
    }

    private Context context;
    private AuthDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = AuthDatabase.getInstance(context);
        SessionData s = new SessionData();
        s.setChallenge(AAID);
        s.setFlags((byte) 1);
        s.setSignAlgorithm((short) 2);
        s.setPinLength((short) 1);
        s.setCertificate(WRAP_KEY);
        db.storeAuthenticator(s, null);
        db.initDefaults();
        // The key record is found by AAID and KEY_ID and starts with counter 0. Tests read it to
        // see whether signing was counted.
        AuthRecord2 key = new AuthRecord2();
        key.setAttestation(AAID);
        key.setPublicKey(KEY_ID);
        key.setKeyHandle(KH_ACCESS_TOKEN);
        db.storeAuthRecord(key);
    }

    /**
     * wrapKey encrypts the usable key handle and privateKey is put inside it. transaction may be
     * null.
     */
    private byte[] command(byte[] wrapKey, byte[] privateKey, byte[] transaction) {
        KeyEntry entry = new KeyEntry();
        entry.setNonce(KH_ACCESS_TOKEN);
        entry.setPrivateKey(privateKey);
        entry.setExtra("app-id".getBytes());
        entry.setChallenge(KEY_ID);
        SignCommand cmd = new SignCommand();
        cmd.setFlags((byte) 1);
        cmd.setAuthData(new byte[32]);
        cmd.setExtraInfo(transaction);
        cmd.setSignData(KH_ACCESS_TOKEN);
        cmd.setExtraData(new AuthVerifier().generateNonce(context, null, AAID));
        // The first handle is plain bytes that do not decrypt, so the handler must pass over it to
        // reach the second.
        cmd.setSignatures(new byte[][]{"not-ours".getBytes(), entry.encrypt(wrapKey)});
        return cmd.serialize();
    }

    private static SignHandler handler() {
        AdditionalInfoContext info = new AdditionalInfoContext();
        info.setJobType("auth");
        SignHandler handler = new SignHandler();
        handler.setAdditionalInfo(info);
        return handler;
    }

    @Test
    public void signWithTeeKeyGivesASignedAssertion() throws Exception {
        MemoryTee tee = new MemoryTee();
        SignHandler handler = handler();
        // The private key is a single byte. The assertion is signed by the TEE key, as the
        // verification below shows.
        byte[] cmd = command(new byte[16], new byte[1], "pay 10 EUR".getBytes());
        byte[][] tid = new byte[1][];
        // The first call gives no response yet and only writes the key id into tid[0].
        assertNull(handler.processRequestTee(context, cmd, tee, tid));
        assertArrayEquals(KEY_ID, tid[0]);

        // The second call, with the same command and tid, gives the signed response.
        SignCmdResponse response = SignCmdResponse.parse(handler.processRequestTee(context, cmd, tee, tid));
        assertEquals(0, response.getStatus());
        assertArrayEquals(KEY_ID, response.getPayload().getDeviceInfo());
        // The assertion carries counter 0 while the record afterwards holds 1, so the stored
        // counter is raised after signing.
        assertEquals(Integer.valueOf(0), response.getPayload().getCounter());
        // extraData is the 32-byte SHA-256 of the transaction text.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("pay 10 EUR".getBytes()),
                response.getPayload().getExtraData());
        byte[] signature = response.getPayload().getSignature();
        // The signature is cleared first so that serializeBody gives exactly the bytes that were
        // signed.
        response.getPayload().setSignature(null);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(tee.getPublicKey(KEY_ID));
        verifier.update(response.getPayload().serializeBody());
        assertTrue(verifier.verify(signature));
        assertEquals(1, db.findAuthRecord(AAID, KEY_ID).getCounter());
    }

    /** A software key is read with the hidden key factory names: the answer is status 1, the counter stays. */
    @Test
    public void signWithSoftwareKeyStopsAtTheHiddenKeyFactory() throws Exception {
        // A fresh EC private key, in PKCS#8 form, goes into the key handle.
        byte[] pkcs8 = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate().getEncoded();
        byte[] response = handler().processRequest(context, command(WRAP_KEY, pkcs8, null), WRAP_KEY);
        assertEquals(1, SignCmdResponse.parse(response).getStatus());
        assertEquals(0, db.findAuthRecord(AAID, KEY_ID).getCounter());
    }

    @Test
    public void signRefusesKeyHandlesOfAnotherWrapKeyOrToken() {
        // The handle is encrypted with "other-key" but the handler is given WRAP_KEY, so neither
        // handle opens and the status is 8.
        byte[] response = handler().processRequest(context, command("other-key".getBytes(), new byte[1], null), WRAP_KEY);
        assertEquals(8, SignCmdResponse.parse(response).getStatus());
    }

    /** Without a transaction the assertion is signed in mode 1, with an empty transaction hash. */
    @Test
    public void signWithoutTransactionGivesAModeOneAssertion() throws Exception {
        MemoryTee tee = new MemoryTee();
        SignHandler handler = handler();
        byte[] cmd = command(new byte[16], new byte[1], null);
        byte[][] tid = new byte[1][];
        handler.processRequestTee(context, cmd, tee, tid);
        SignCmdResponse response = SignCmdResponse.parse(handler.processRequestTee(context, cmd, tee, tid));
        assertEquals(0, response.getStatus());
        assertEquals(1, response.getPayload().getVersion());
        assertEquals(0, response.getPayload().getExtraData().length);
    }
}
