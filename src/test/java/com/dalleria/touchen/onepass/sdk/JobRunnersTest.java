/*
 * Drives the job runners under Robolectric against a local OnePassServer, whose base URL goes into
 * ServerConfig before each test and is cleared after it. Runners post job results to one capturing
 * handler and UAF-client messages to another, and awaitAnswer pumps the main looper until either
 * list fills. Jobs are built through JobListManager, and some tests call a runner's result
 * callbacks directly with request codes and bundles. The assertions check the RESULT codes and the
 * request lines the server recorded.
 */
package com.dalleria.touchen.onepass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalleria.touchen.onepass.sdk.datastore.JobListManager;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;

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

/** The job session's runners (Reg, Auth, Dereg) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JobRunnersTest {

    private final List<Message> jobResults = new ArrayList<>();
    private final List<Message> clientAnswers = new ArrayList<>();
    /**
     * Both handlers run on the main looper, so messages reach the lists only while the test idles
     * that looper.
     */
    private final Handler jobHandler = capture(jobResults);
    private final Handler clientHandler = capture(clientAnswers);
    private Application app;
    private OnePassServer server;

    /**
     * Copies each message because the looper recycles the Message once handleMessage returns,
     * which would clear the fields of a kept reference.
     */
    private static Handler capture(final List<Message> into) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                into.add(copy);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // an installed app is signed; the facet ID is read from the signature
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x00 }) };
        // start(0) binds a free port and returns the base URL that ServerConfig then holds for the
        // runners.
        server = new OnePassServer();
        ServerConfig.setBaseUrl(server.start(0));
    }

    @After
    public void tearDown() {
        // ServerConfig's base URL is static, so it is reset here so that the next test starts from
        // the empty value.
        ServerConfig.setBaseUrl("");
        server.stop();
    }

    /**
     * Wraps the name in a one-element JSON job list with order 1 and returns the job that nextJob
     * yields from it.
     */
    private static InfoJob job(String name) throws Exception {
        JobListManager jobs = new JobListManager();
        jobs.parseJobs(new JSONArray().put(new JSONObject().put("job", name).put("order", 1)));
        return jobs.nextJob();
    }

    /**
     * Polls every 20 ms, idling the main looper each time, and returns once either list has a
     * message or after 10 seconds. It never fails on timeout, so each caller asserts the outcome
     * itself.
     */
    private void awaitAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (jobResults.isEmpty() && clientAnswers.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deregistrationWithNothingRegisteredEndsTheJob() throws Exception {
        DeregisterOperation dereg = new DeregisterOperation(app, "tr-1", "device-1", jobHandler);
        dereg.setHandler(clientHandler);
        dereg.start(job("Dereg"));
        awaitAnswer();

        // The server records each request as its path, a space and the job name.
        assertTrue(server.getReceived().contains(OnePassServer.UAF_REQUEST_PATH + " Dereg"));
        assertEquals(1, jobResults.size());
        assertEquals(1200, jobResults.get(0).getData().getInt("RESULT"));
    }

    @Test
    public void registrationTakesTheServersRequestToTheUafClient() throws Exception {
        RegistrationHandler reg = new RegistrationHandler(app, "tr-2", "device-2", jobHandler);
        reg.setHandler(clientHandler);
        reg.start(job("Reg"));
        // An AssertionError wrapping UnsupportedEncodingException is expected out of awaitAnswer.
        // If awaitAnswer returns instead, fail's own AssertionError is caught here, and its null
        // cause fails the first check with that message.
        try {
            awaitAnswer();
            fail("final challenge encoded");
        } catch (AssertionError e) {
            // the UAF client got the server's request and stopped inside it (a hidden charset)
            assertTrue(String.valueOf(e), e.getCause() instanceof UnsupportedEncodingException);
            assertTrue(String.valueOf(e), ranIn(e, "com.priretec.fido.client.process.UAFProcessor"));
        }

        assertTrue(server.getReceived().contains(OnePassServer.UAF_REQUEST_PATH + " Reg"));
        // No message reached the client handler, because processing stopped before answering.
        assertTrue(clientAnswers.isEmpty());
    }

    @Test
    public void aSuccessWithoutItsResultBundleEndsEachJobWithAnError() throws Exception {
        // Each runner gets RESULT_OK with a null bundle under its own request code (3503 dereg,
        // 3501 reg, 3502 auth), and all three must report 6000.
        AuthenticationSession auth = authWaitingForTheClient("5");

        // These two runners are fresh and never started, so only their result callback is
        // exercised.
        new DeregisterOperation(app, "tr-3", "device-3", jobHandler).onActivityResult(3503, Activity.RESULT_OK, null);
        new RegistrationHandler(app, "tr-4", "device-4", jobHandler).onUafResult(3501, Activity.RESULT_OK, null);
        auth.onResultReceived(3502, Activity.RESULT_OK, null);
        // Idling delivers the three posted job results into jobResults.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, jobResults.size());
        for (Message result : jobResults) {
            assertEquals(6000, result.getData().getInt("RESULT"));
        }
    }

    @Test
    public void aRevokeJobWithoutCertificatesStillSendsTheAuthRequest() throws Exception {
        // An Auth job carries an appended revokeCert job with no certificate data, and only the
        // Auth request reaching the server is checked.
        JobListManager jobs = new JobListManager();
        jobs.parseJobs(new JSONArray().put(new JSONObject().put("job", "Auth").put("order", 1).put("appendJobLists",
                new JSONArray().put(new JSONObject().put("job", "revokeCert").put("order", 1)))));
        new AuthenticationSession(app, "tr-6", "device-6", jobHandler).startAuthentication(jobs.nextJob());
        awaitAnswer();

        assertTrue(server.getReceived().contains(OnePassServer.UAF_REQUEST_PATH + " Auth"));
    }

    @Test
    public void aServerSuccessAfterAnAuthenticatorResultWithoutResponseDataReachesTheCaller() throws Exception {
        AuthenticationSession auth = authWaitingForTheClient("9");

        // The callback gets a 1200 status with its other two arguments null, after the session has
        // already waited for the client's result.
        new SendResponseCallback(auth).onSuccess("{\"statusCode\":1200}", null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, jobResults.size());
        assertEquals(1200, jobResults.get(0).getData().getInt("RESULT"));
    }

    @Test
    public void aCertificateUpdateWhoseKeyCannotBeUnwrappedEndsTheJobWithAnError() throws Exception {
        // A single updateCert job whose certInfo holds one empty object is appended to both an
        // Auth job (order 1) and a Reg job (order 2), so nextJob yields Auth and then Reg.
        JSONArray update = new JSONArray().put(new JSONObject().put("job", "updateCert").put("order", 1)
                .put("certInfo", new JSONArray().put(new JSONObject())));
        JobListManager jobs = new JobListManager();
        jobs.parseJobs(new JSONArray().put(new JSONObject().put("job", "Auth").put("order", 1).put("appendJobLists", update))
                .put(new JSONObject().put("job", "Reg").put("order", 2).put("appendJobLists", update)));
        // With no base URL, each start's request fails; those results are discarded below, before
        // the UAF results are fed in.
        ServerConfig.setBaseUrl("");
        AuthenticationSession auth = new AuthenticationSession(app, "tr-7", "device-7", jobHandler);
        auth.startAuthentication(jobs.nextJob());
        RegistrationHandler reg = new RegistrationHandler(app, "tr-8", "device-8", jobHandler);
        reg.start(jobs.nextJob());
        awaitAnswer();
        shadowOf(Looper.getMainLooper()).idle();
        jobResults.clear(); // the unreachable server's answers

        // The same minimal operation result, whose message is an empty JSON object, goes to both
        // runners, and each must end with 6077.
        Bundle uafResult = new Bundle();
        uafResult.putString("UAFIntentType", "UAF_OPERATION_RESULT");
        uafResult.putString("message", "{}");
        auth.onResultReceived(3502, Activity.RESULT_OK, uafResult);
        reg.onUafResult(3501, Activity.RESULT_OK, uafResult);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, jobResults.size());
        for (Message result : jobResults) {
            assertEquals(6077, result.getData().getInt("RESULT")); // the key store's own code
        }
        // Release runs only after the assertions, so it is skipped when one of them fails.
        OPBioAuthKeyManager.Release();
    }

    /** An Auth job started with no server and its answer cleared: the session then waits for the client's result. */
    private AuthenticationSession authWaitingForTheClient(String id) throws Exception {
        // An empty base URL makes the Auth request fail at once, so the session's early result is
        // only that error.
        ServerConfig.setBaseUrl("");
        AuthenticationSession auth = new AuthenticationSession(app, "tr-" + id, "device-" + id, jobHandler);
        auth.startAuthentication(job("Auth"));
        awaitAnswer();
        jobResults.clear(); // the unreachable server's answer
        return auth;
    }

    /**
     * Scans only the throwable's own frames, not its cause's, so the class must be on the stack
     * where t itself was thrown.
     */
    private static boolean ranIn(Throwable t, String className) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
