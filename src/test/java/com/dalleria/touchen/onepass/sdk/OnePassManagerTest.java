/*
 * Drives OnePassManager under Robolectric against a local OnePassServer, whose URL from setUp is
 * handed to setInitInfo. Every result message is copied off a main-looper Handler into a list.
 * Each test starts a request, a push or a device-info update, then polls with await until the
 * server's log or the answer list shows the expected step. Some state is static and shared between
 * tests: the permission-check switch and ServerConfig's base URL. They are set in setUp or in a
 * test and reset in tearDown, where the server is also stopped.
 */
package com.dalleria.touchen.onepass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalleria.touchen.onepass.sdk.datastore.JobListManager;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import standin.OnePassServer;

@RunWith(RobolectricTestRunner.class)
public class OnePassManagerTest {

    /**
     * Filled only on the main thread by host; tests read entry 0 once await reports it non-empty.
     */
    private final List<Message> answers = new ArrayList<>();
    private final Handler host = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message after handleMessage returns, so a copy is kept rather
            // than msg itself, whose fields would be cleared or reused.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            answers.add(copy);
        }
    };
    private Application app;
    private OnePassServer server;
    private OnePassManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new OnePassServer();
        String url = server.start(0);
        // The switch is static, so it is restored in tearDown; otherwise it would stay off for
        // every later test in the same JVM.
        OnePassManager.SetCheckSelfPermission(false);
        manager = new OnePassManager(app, host);
        manager.setInitInfo(url, "site", "svc", "user");
        manager.enableCustomView(true);
    }

    @After
    public void tearDown() {
        // Release the manager first, then undo the static settings, then stop the server that
        // in-flight calls may still reach.
        manager.release();
        ServerConfig.setBaseUrl("");
        OnePassManager.SetCheckSelfPermission(true);
        server.stop();
    }

    /**
     * Polls for at most 10000 ms. Each round sleeps 20 ms and idles the main looper so that
     * answers posted to host are delivered. The final call is made after the loop, so a condition
     * that turns true at the deadline still counts; a timeout returns false and the caller's
     * assertTrue fails.
     */
    private boolean await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.call();
    }

    @Test
    public void secondRequestWhileOneRunsIsBusy() {
        // Both calls return at once and no looper idle runs between them, so the first request is
        // still pending when the second is made and the second gets 6073.
        assertEquals(1200, manager.registration("", "", 1));
        assertEquals(6073, manager.authentication("", "", 2));
    }

    @Test
    public void requestWithoutResponseHandlerIsRefused() {
        // Built with the one-argument constructor, so this manager has no response Handler.
        OnePassManager noHandler = new OnePassManager(app);
        assertEquals(6028, noHandler.request("svcTran", 3));
        noHandler.release();
    }

    @Test
    public void svcTrChallengeStopsAtTheHiddenCharsetOfItsBase64() {
        // SHA-256 of the challenge, then base64url: the encoder names its charset by a hidden string
        try {
            // fail itself throws an AssertionError with no cause, so if the call returns, the
            // cause check below fails and the test still fails.
            OnePassManager.makeSvcTrChallenge("abc");
            fail("makeSvcTrChallenge answered");
        } catch (AssertionError e) {
            assertTrue(e.getCause() instanceof UnsupportedEncodingException);
        }
    }

    @Test
    public void serverStartedRequestAsksForTheJobList() throws Exception {
        // The request code returns synchronously; the server hit happens later, so its log is
        // polled.
        assertEquals(1200, manager.request("svcTran", 4));
        assertTrue(await(() -> server.getReceived().contains(OnePassServer.DEVICE_BIZ_PATH + " bizReqCheck")));
    }

    @Test
    public void registrationPushSendsTheDeviceInfo() throws Exception {
        // The push reads ServerConfig's static base URL, not the one from setInitInfo; tearDown
        // clears it.
        ServerConfig.setBaseUrl(server.getBaseUrl());
        manager.registrationPush("push-1", 5);

        assertTrue(await(() -> !answers.isEmpty()));
        assertEquals(5, answers.get(0).what);
        assertEquals(1200, answers.get(0).getData().getInt(OnePassManager.RESULT_CODE));
        assertTrue(server.getReceived().contains(OnePassServer.DEVICE_BIZ_PATH + " deviceInfoReg"));
    }

    @Test
    public void registrationPushWithoutServerAnswersNetworkError() throws Exception {
        ServerConfig.setBaseUrl(server.getBaseUrl());
        // With the server stopped before the push, the connection fails and the answer carries
        // 6021.
        server.stop();
        manager.registrationPush("push-1", 7);

        assertTrue(await(() -> !answers.isEmpty()));
        assertEquals(6021, answers.get(0).getData().getInt(OnePassManager.RESULT_CODE));
    }

    @Test
    public void localAuthFailureIsReportedAndAnswersTheLockStatus() throws Exception {
        ServerConfig.setBaseUrl(server.getBaseUrl());
        // A one-job list is parsed and advanced once with nextJob, so Auth is the controller's
        // current job.
        JobListManager jobs = new JobListManager();
        jobs.parseJobs(new JSONArray().put(new JSONObject().put("job", "Auth").put("order", 1)));
        jobs.nextJob();
        OnePassMainController controller = new OnePassMainController();
        controller.context = app;
        controller.jobSession = jobs;
        // The callback key ties the controller's answer to what 8 on host.
        controller.callerId = manager.createCallbackKey(8, "caller-8");

        // Expected to report to the server and answer with the same code plus a local fail count
        // of "1".
        controller.reportAuthFailure(6046, "0000#0000");

        assertTrue(await(() -> !answers.isEmpty()));
        assertTrue(server.getReceived().contains(OnePassServer.DEVICE_BIZ_PATH + " reportLocalAuthFail"));
        assertEquals(8, answers.get(0).what);
        assertEquals(6046, answers.get(0).getData().getInt(OnePassManager.RESULT_CODE));
        assertEquals("1", answers.get(0).getData().getString(OnePassManager.RESULT_LOCALFAILCNT));
    }

    @Test
    public void staticUpdateDeviceInfoAnswersTheGivenHandler() throws Exception {
        // The static call needs no manager: the handler and base URL are passed in directly.
        OnePassManager.UpdateDeviceInfo(app, host, 6, server.getBaseUrl());

        assertTrue(await(() -> !answers.isEmpty()));
        assertEquals(6, answers.get(0).what);
        assertEquals(1200, answers.get(0).getData().getInt(OnePassManager.RESULT_CODE));
    }
}
