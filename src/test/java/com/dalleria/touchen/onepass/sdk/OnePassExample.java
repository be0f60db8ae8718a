package com.dalleria.touchen.onepass.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalleria.common.OPHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.OnePassServer;

/**
 * The README's host example: sets the SDK up against the stand-in server on this machine, calls
 * each job of OnePassManager with a Handler and prints what each answer holds, or where the job
 * stopped. Run it with {@code mvn -B -o test -Dtest=OnePassExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class OnePassExample {

    private final List<String> answers = new ArrayList<>();

    private final Handler host = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answers.add("what=" + msg.what + " " + describe(msg.getData()));
        }
    };

    private OnePassServer server;
    private Application app;
    private String topsUrl;

    private static String describe(Bundle b) {
        StringBuilder s = new StringBuilder("{");
        for (String key : b.keySet()) {
            Object v = b.get(key);
            if (v instanceof Object[]) {
                v = Arrays.toString((Object[]) v);
            } else if (v instanceof byte[]) {
                v = ((byte[]) v).length + " bytes";
            }
            s.append(s.length() > 1 ? ", " : "").append('"').append(key).append("\"=").append(v);
        }
        return s.append('}').toString();
    }

    /** A host app's manager, set up as the SDK's guide says. */
    private OnePassManager newManager() {
        OnePassManager.SetCheckSelfPermission(false);
        OnePassManager manager = new OnePassManager(app, host);
        manager.setInitInfo(topsUrl, "siteId", "svcId", "userId");
        manager.enableCustomView(true);
        return manager;
    }

    /** Calls a job, lets the SDK run until it goes quiet, and prints what came back. */
    private void run(String job, Callable<Object> call) {
        System.out.println("== " + job);
        int seenServer = server.getReceived().size();
        int seenAnswers = answers.size();
        try {
            System.out.println("   returned: " + call.call());
            long end = System.currentTimeMillis() + 8000;
            long quietSince = System.currentTimeMillis();
            int activity = -1;
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 600) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                int now = server.getReceived().size() + answers.size();
                if (now != activity) {
                    activity = now;
                    quietSince = System.currentTimeMillis();
                }
            }
        } catch (Throwable t) {
            StackTraceElement where = null;
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith("com.dalleria") || e.getClassName().startsWith("com.priretec")) {
                    where = e;
                    break;
                }
            }
            System.out.println("   stopped: " + t + (where == null ? "" : " at " + where));
        }
        List<String> received = server.getReceived();
        for (String r : received.subList(seenServer, received.size())) {
            System.out.println("   server got: " + r);
        }
        for (String a : answers.subList(seenAnswers, answers.size())) {
            System.out.println("   host got: " + a);
        }
        if (answers.size() == seenAnswers) {
            System.out.println("   host got: nothing");
        }
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standin.AndroidKeyStoreProvider.install();   // the device's keystore, as the platform installs it
        server = new OnePassServer();
        topsUrl = server.start(0);
        System.out.println("stand-in server: " + topsUrl);

        // 5. utilities and settings
        run("makeSvcTrChallenge(\"challenge\")", () -> OnePassManager.makeSvcTrChallenge("challenge"));
        run("GetAppID", () -> OnePassManager.GetAppID(app));
        run("GetDeviceID", () -> OnePassManager.GetDeviceID(app));
        run("SetHttpConnectionTimeout(10, 10)", () -> {
            OnePassManager.SetHttpConnectionTimeout(10, 10);
            return "set";
        });

        // 2. server-started transactions
        run("request(\"svcTran-1\", 201)", () -> newManager().request("svcTran-1", 201));
        run("requestByQR(\"qr-data\", 202)", () -> newManager().requestByQR("qr-data", 202));
        run("requestByPush(bundle, 203)", () -> {
            Bundle push = new Bundle();
            push.putString("", "svcTran-3");   // the push's keys are hidden: "" in this build
            return newManager().requestByPush(push, 203);
        });
        run("getPlainData(\"svcTran-4\", 204)", () -> newManager().getPlainData("svcTran-4", 204));
        run("getTransactionContent(\"svcTran-5\", 205)", () -> newManager().getTransactionContent("svcTran-5", 205));

        // 1. register, authenticate, deregister
        run("registration(\"userId\", \"\", 101)", () -> newManager().registration("userId", "", 101));
        run("authentication(\"userId\", \"\", 102)", () -> newManager().authentication("userId", "", 102));
        run("deregistration(\"userId\", \"\", 103)", () -> newManager().deregistration("userId", "", 103));
        run("registration without enableCustomView (through OPBackgroundActivity)", () -> {
            OnePassManager manager = newManager();
            manager.enableCustomView(false);
            int code = manager.registration("userId", "", 104);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                Robolectric.buildActivity(OPBackgroundActivity.class, started).setup();
            }
            return code + (started == null ? "" : ", started " + started.getComponent().getShortClassName());
        });

        // 3. is this device supported
        run("isSupportedDevice([\"0000#0000\"], 301)",
                () -> newManager().isSupportedDevice(new String[] { "0000#0000" }, 301));
        run("the same discovery, the AAID list under its hidden key (\"\" in this build)", () -> {
            DiscoveryController discovery = new DiscoveryController();
            discovery.responseHandler = new OPHandler() {
                @Override
                public void handleMessage(Message msg) {
                    answers.add("(the UAF client's answer to the discovery) what=" + msg.what + " "
                            + describe(msg.getData()));
                }
            };
            discovery.start(new Intent().putExtra("", new String[] { "0000#0000" }), app);
            return "started";
        });

        // 4. push and device info
        run("registrationPush(\"push-id\", 401)", () -> {
            newManager().registrationPush("push-id", 401);
            return "sent";
        });
        run("updateDeviceInfo(402)", () -> {
            newManager().updateDeviceInfo(402);
            return "sent";
        });
        run("static RegistrationPush(\"push-id\", ctx, handler, 403, topsUrl)", () -> {
            OnePassManager.RegistrationPush("push-id", app, host, 403, topsUrl);
            return "sent";
        });
        run("static UpdateDeviceInfo(ctx, handler, 404, topsUrl)", () -> {
            OnePassManager.UpdateDeviceInfo(app, host, 404, topsUrl);
            return "sent";
        });

        run("release()", () -> {
            newManager().release();
            return "released";
        });
        server.stop();
        // leave the process as it was: the discovery above marked it as needing another FIDO client
        com.dalleria.touchen.onepass.sdk.datastore.OPDataManager.setReady(false);
        com.dalleria.touchen.onepass.sdk.datastore.ServerConfig.setBaseUrl("");
        OnePassManager.SetCheckSelfPermission(true);
    }
}
