package com.dalleria.oms.bioserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.util.ArrayList;
import java.util.List;

import standin.BioServer;

@RunWith(RobolectricTestRunner.class)
public class BioServerManagerTest {
    private final List<Message> replies = new ArrayList<>();
    private final Handler host = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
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
    public void eachRequestReachesTheServerAndItsReplyTheHostHandler() throws Exception {
        manager.regist("bio", "dev", "key1", "tr1", 1);
        assertEquals(1, awaitReply(1).what);
        manager.deregist("dev", new String[]{"key1"}, "tr2", 2);
        assertEquals(2, awaitReply(2).what);
        manager.change("key1", "bio", "bio2", "dev", "tr3", "site", "svc", 3);
        assertEquals(3, awaitReply(3).what);
        manager.changeConfirm("tr3", 4);
        assertEquals(4, awaitReply(4).what);
        manager.authenticate("bio", "dev", "key1", "tr5", "aaid", 5);
        assertEquals(5, awaitReply(5).what);
        manager.changeVerify("dev", "key1", "bio", "tr6", "site", "svc", "aaid", 6);
        assertEquals(6, awaitReply(6).what);
        manager.checkLockStatus("key1", "site", "svc", "dev", 7);
        assertEquals(7, awaitReply(7).what);

        List<BioServer.Request> got = server.getRequests();
        assertEquals(7, got.size());
        for (BioServer.Request r : got) {
            // the AES key, wrapped with the server's public key, is unwrapped by the server
            assertTrue(r.keyUnwrapped);
            // the request data sits under the same hidden field name as the key, which overwrites it
            assertEquals(BioServer.NO_DATA, r.resultCode);
        }
        // only the change-confirm context names its command in plain text
        assertEquals("requestServiceChangeConfirm", got.get(3).command);
        // the reply's Bundle keys in BioServerResultHandler are hidden: the host gets the failure branch
        assertNotNull(replies.get(0).getData().getString(BioServerManager.KEY_RESULTCODE));
    }

    @Test
    public void withoutTheServerKeyTheRequestGoesWithoutBody() throws Exception {
        CryptoUtil.setServerPublicKey(null);
        manager.checkLockStatus("key1", "site", "svc", "dev", 9);
        assertEquals(9, awaitReply(1).what);
        BioServer.Request r = server.getRequests().get(0);
        assertEquals("", r.body);
        assertEquals(BioServer.BAD_REQUEST, r.resultCode);
    }
}
