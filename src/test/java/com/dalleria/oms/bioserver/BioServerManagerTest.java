/*
 * Checks BioServerManager against a local BioServer. setUp starts the server, points the static
 * URL at it and gives CryptoUtil the server's public key. tearDown stops the server and clears the
 * key, because both are static and would otherwise carry over into the next test. Replies sent to
 * the host Handler are copied into replies, and awaitReply pumps the main looper until the
 * expected number has arrived.
 */
package com.dalleria.oms.bioserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import standin.BioServer;

@RunWith(RobolectricTestRunner.class)
public class BioServerManagerTest {
    private final List<Message> replies = new ArrayList<>();
    private final Handler host = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Android recycles a Message after handleMessage returns, so a copy is kept instead of
            // the original.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            replies.add(copy);
        }
    };
    private BioServer server;
    private BioServerManager manager;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new BioServer();
        // start(0) returns the address that the manager's static URL is set to.
        BioServerManager.SetTopsUrl(server.start(0));
        CryptoUtil.setServerPublicKey(server.getPublicKey());
        manager = new BioServerManager(app);
        manager.setResultHandler(host);
    }

    @After
    public void tearDown() {
        server.stop();
        CryptoUtil.setServerPublicKey(null);
    }

    /**
     * This polls every 20 ms for up to 10 s. Robolectric's main looper stays paused, so idle() has
     * to run the queued messages that worker threads post to host. It then asserts the exact
     * count, so an extra reply also fails the test.
     */
    private Message awaitReply(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, replies.size());
        return replies.get(count - 1);
    }

    @Test
    public void requestStopsAtTheHiddenCharsetOfTheBase64Text() {
        try {
            // fail() also throws an AssertionError, but one with no cause, which the cause check
            // below rejects. The test therefore only passes when regist itself fails this way.
            manager.regist("bio", "dev", "key1", "tr1", 1);
            fail();
        } catch (AssertionError e) {
            // Base64Core.encodeToString names its charset with a hidden string
            assertTrue(e.getCause() instanceof UnsupportedEncodingException);
        }
        // The failure comes before anything is sent, so the server has seen no request.
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void withoutTheServerKeyTheRequestGoesWithoutBody() throws Exception {
        // This clears the key that setUp installed, for this test only.
        CryptoUtil.setServerPublicKey(null);
        manager.checkLockStatus("key1", "site", "svc", "dev", 9);
        // The reply's what is the request code that was passed in, 9.
        assertEquals(9, awaitReply(1).what);
        BioServer.Request r = server.getRequests().get(0);
        assertEquals("", r.body);
        // The request went out with an empty body, and the server answered BAD_REQUEST.
        assertEquals(BioServer.BAD_REQUEST, r.resultCode);
        // the reply's Bundle keys in BioServerResultHandler are hidden: the host gets the failure branch
        assertEquals("0", replies.get(0).getData().getString(BioServerManager.KEY_RESULTCODE));
    }
}
