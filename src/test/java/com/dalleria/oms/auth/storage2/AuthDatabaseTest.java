/*
 * Checks AuthDatabase's storage rules under Robolectric. authenticator builds a SessionData with
 * fixed fields that the tests read back. rowsOutliveTheInstance writes through one AuthDatabase
 * and reads through a second one built on the same context, so the data lives in the backing store
 * and not in the object. The other tests check that a repeated counter or key id is refused, and
 * that resetSession followed by closeStore throws away writes unless commitChanges comes in
 * between.
 */
package com.dalleria.oms.auth.storage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthDatabaseTest {
    private static final byte[] AAID = "ABCD#0001".getBytes();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The challenge holds the AAID and the flags hold the index that findSession(byte) and
     * getAuthenticator().getIndex() return. The lifetime of 4 comes back through
     * findInfo(AAID).getStatus(). The timestamp starts at 0, the base that isCounterAllowed is
     * compared against.
     */
    static SessionData authenticator(byte index, byte[] aaid) {
        SessionData s = new SessionData();
        s.setChallenge(aaid);
        s.setFlags(index);
        s.setSignAlgorithm((short) 2);
        s.setRetryCount((short) 0x101);
        s.setPinLength((short) 1);
        s.setVerified(true);
        s.setLifetime(4);
        s.setCertificate("wrap-key".getBytes());
        s.setTimestamp(0);
        return s;
    }

    @Test
    public void rowsOutliveTheInstance() {
        AuthDatabase db = new AuthDatabase(context);
        // The test expects no authenticator before the first store.
        assertNull(db.getAuthenticator());
        // Two chunks, {1,2} and {3}, are stored; loadKeyChunks returns them in that order.
        assertTrue(db.storeAuthenticator(authenticator((byte) 3, AAID), new byte[][]{{1, 2}, {3}}));
        db.initDefaults();
        // After initDefaults, findRegistration returns a record for AAID, and the test uses it
        // without a null check.
        RegistrationRecord token = db.findRegistration(AAID);
        token.setAttestationData("uv-token".getBytes());
        assertTrue(db.store(token));
        AuthRecord2 key = new AuthRecord2();
        key.setAttestation(AAID);
        key.setPublicKey("key-id".getBytes());
        key.setKeyHandle("kh-access-token".getBytes());
        assertTrue(db.storeAuthRecord(key));

        // A new instance on the same context must see every row written above.
        AuthDatabase reopened = new AuthDatabase(context);
        SessionData session = reopened.findSession((byte) 3);
        assertArrayEquals(AAID, session.getChallenge());
        assertEquals(0x101, session.getRetryCount());
        assertTrue(session.isVerified());
        // setEnabled is never called, so enabled reads back false.
        assertFalse(session.isEnabled());
        assertArrayEquals("wrap-key".getBytes(), reopened.findSession(AAID).getCertificate());
        assertEquals(3, reopened.getAuthenticator().getIndex());
        assertEquals(4, reopened.findInfo(AAID).getStatus());
        assertArrayEquals("uv-token".getBytes(), reopened.getRecord(AAID).getAttestationData());
        // getRecord reports counter 1, though the test never sets a counter on the registration
        // record.
        assertEquals(1, reopened.getRecord(AAID).getCounter());
        assertArrayEquals("kh-access-token".getBytes(),
                reopened.findAuthRecord(AAID, "key-id".getBytes()).getKeyHandle());
        byte[][] chunks = reopened.loadKeyChunks(AAID);
        assertEquals(2, chunks.length);
        assertArrayEquals(new byte[]{3}, chunks[1]);
        // No session was stored with index 4.
        assertNull(reopened.findSession((byte) 4));
    }

    @Test
    public void countersOnlyGoUpAndKeyIdsAreUnique() {
        AuthDatabase db = new AuthDatabase(context);
        db.storeAuthenticator(authenticator((byte) 1, AAID), null);
        // The first call accepts 1 and stores it as the session timestamp; a second call with the
        // same value is refused.
        assertTrue(db.isCounterAllowed(AAID, 1));
        assertFalse(db.isCounterAllowed(AAID, 1));
        assertEquals(1, db.findSession(AAID).getTimestamp());

        AuthRecord2 key = new AuthRecord2();
        key.setAttestation(AAID);
        key.setPublicKey("key-id".getBytes());
        assertTrue(db.storeAuthRecord(key));
        // A second store with the same AAID and public key is refused. updateAuthRecord finds the
        // row by that same pair, so once the public key is changed to "other-key" the update
        // matches nothing and fails.
        assertFalse(db.storeAuthRecord(key));
        key.setCounter(5);
        assertTrue(db.updateAuthRecord(key));
        assertEquals(5, db.findAuthRecord(AAID, "key-id".getBytes()).getCounter());
        key.setPublicKey("other-key".getBytes());
        assertFalse(db.updateAuthRecord(key));
    }

    @Test
    public void closeStoreDropsWhatCommitChangesKeeps() {
        AuthDatabase db = AuthDatabase.getInstance(context);
        db.storeAuthenticator(authenticator((byte) 1, AAID), null);
        db.initDefaults();

        // resetSession starts a batch of writes. closeStore without commitChanges drops the stored
        // attestation data, so it reads back null.
        db.resetSession();
        RegistrationRecord token = db.findRegistration(AAID);
        token.setAttestationData("dropped".getBytes());
        db.store(token);
        db.closeStore();
        assertNull(db.findRegistration(AAID).getAttestationData());

        // The second batch reuses the same token object with "kept". commitChanges before
        // closeStore keeps the value, and a getInstance lookup afterwards sees it.
        db.resetSession();
        token.setAttestationData("kept".getBytes());
        db.store(token);
        db.commitChanges();
        db.closeStore();
        assertNotNull(AuthDatabase.getInstance(context).findRegistration(AAID));
        assertArrayEquals("kept".getBytes(), AuthDatabase.getInstance(context).findRegistration(AAID).getAttestationData());
    }
}
