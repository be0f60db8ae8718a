/*
 * Robolectric tests of RegisterProcessor against an AuthDatabase seeded with one verified
 * authenticator. They check the status returned with a valid nonce from AuthVerifier, on the TEE
 * path, and with a stale or missing token or a mismatched attestation type. They also check that a
 * failed registration leaves the session timestamp at 0.
 */
package com.dalleria.oms.auth.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dalleria.oms.auth.command.RegisterCmd;
import com.dalleria.oms.auth.command.RegisterCmdResp;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.SessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterProcessorTest {
    /**
     * Stored as the session challenge. findSession and AuthVerifier look the authenticator up by
     * these bytes.
     */
    private static final byte[] AAID = "ABCD#0002".getBytes();
    /**
     * Used both as the session flags and as each command's type, so the two always agree.
     */
    private static final byte INDEX = 2;

    private Context context;
    private AuthDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = AuthDatabase.getInstance(context);
        SessionData s = new SessionData();
        s.setChallenge(AAID);
        s.setFlags(INDEX);
        s.setSignAlgorithm((short) 2);
        s.setRetryCount((short) 0x101);
        s.setVerified(true);
        s.setCertificate("wrap-key".getBytes());
        db.storeAuthenticator(s, null);
        db.initDefaults();
    }

    /**
     * Only the attestation type and the verification token change between tests.
     */
    private static byte[] command(short attestation, byte[] uvToken) {
        RegisterCmd cmd = new RegisterCmd();
        cmd.setType(INDEX);
        cmd.setPayload(new byte[32]);
        cmd.setHandle("alice".getBytes());
        cmd.setKind(attestation);
        cmd.setNonce("kh-access-token".getBytes());
        cmd.setTrailer(uvToken);
        return cmd.serialize();
    }

    private short status(byte[] response) {
        return RegisterCmdResp.parse(response).getStatus();
    }

    /** The job runs up to the key pair, whose algorithm names are hidden: the answer is status 1. */
    @Test
    public void registerStopsAtTheHiddenKeyPairAlgorithm() {
        byte[] token = new AuthVerifier().generateNonce(context, null, AAID);
        assertNotNull(token);
        byte[] response = new RegisterProcessor().register(context, command((short) 15880, token), null, null);
        assertEquals(1, status(response));
        // A timestamp of 0 shows the failed registration wrote nothing to the session.
        assertEquals(0, db.findSession(AAID).getTimestamp());
    }

    /** A TEE key is attested with the key from the hidden key table: the answer is status 1. */
    @Test
    public void registerWithTeeStopsAtTheHiddenKeyTable() throws Exception {
        SessionData full = db.findSession(AAID);
        full.setEnabled(true);
        full.setPublicKey(new byte[48]);
        // The TEE path needs an enabled session with a public key and one stored key entry.
        db.storeAuthenticator(full, new byte[][]{{1}});
        SignHandlerTest.MemoryTee tee = new SignHandlerTest.MemoryTee();
        byte[] response = new RegisterProcessor().registerWithTee(context, command((short) 15879, null), tee);
        assertEquals(1, status(response));
        // The processor asked the TEE to create a key with a 32-byte id.
        assertEquals(32, tee.getLastKey().length);
        assertEquals(0, db.findSession(AAID).getTimestamp());
    }

    @Test
    public void registerChecksTheTokenAndTheAttestationType() {
        byte[] token = new AuthVerifier().generateNonce(context, null, AAID);
        RegisterProcessor processor = new RegisterProcessor();
        // A stale or missing token returns 2. A valid token with type 15879 through register
        // returns 7, although the TEE test above uses that same type.
        assertEquals(2, status(processor.register(context, command((short) 15880, "stale".getBytes()), null, null)));
        assertEquals(2, status(processor.register(context, command((short) 15880, null), null, null)));
        assertEquals(7, status(processor.register(context, command((short) 15879, token), null, null)));
        // An AAID with no stored authenticator neither verifies nor gets a nonce.
        assertFalse(new AuthVerifier().verifyData(context, "ABCD#0009".getBytes()));
        assertNull(new AuthVerifier().generateNonce(context, null, "ABCD#0009".getBytes()));
    }
}
