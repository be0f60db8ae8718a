/*
 * Calls the SDK's public jobs one by one under Robolectric against local servers. For each call it
 * prints the return value, or the throwable and the first SDK frame where it stopped, then the
 * requests the current server recorded and the messages the host handler got. run(job, call)
 * snapshots how many server lines and answers exist, makes the call, then pumps the main looper
 * until activity goes quiet. serverGot is switched to the BioServer's and LogServer's records for
 * their sections and then back to OnePassServer's. Static settings changed along the way are reset
 * at the end of run().
 */
package com.dalleria.touchen.onepass.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OPLoggerManager;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.bioserver.BioServerManager;
import com.dalleria.oms.bioserver.CryptoUtil;
import com.dalleria.touchen.onepass.biocertmanager.OPBioCertManager;
import com.dalleria.touchen.onepass.biocertmanager.OPCertManagerHelper;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import standin.BioServer;
import standin.LogServer;
import standin.OnePassServer;

/**
 * The README's host example: sets the SDK up against the stand-in server on this machine, calls
 * each job of OnePassManager with a Handler and prints what each answer holds, or where the job
 * stopped. Run it with {@code mvn -B -o test -Dtest=OnePassExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class OnePassExample {

    private final List<String> answers = new ArrayList<>();

    /**
     * Records what and a readable form of each message's Bundle; because it runs on the main
     * looper, answers grow only while the looper is idled.
     */
    private final Handler host = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answers.add("what=" + msg.what + " " + describe(msg.getData()));
        }
    };

    private OnePassServer server;
    /** What the server of the jobs at hand got, one line per request. */
    private Supplier<List<String>> serverGot;
    private Application app;
    private String topsUrl;

    /**
     * Prints keys in keySet order; object arrays show their elements and byte arrays only their
     * length, so a 4-byte token prints as "4 bytes".
     */
    private static String describe(Bundle b) {
        StringBuilder s = new StringBuilder("{");
        for (String key : b.keySet()) {
            Object v = b.get(key);
            if (v instanceof Object[]) {
                v = Arrays.toString((Object[]) v);
            } else if (v instanceof byte[]) {
                v = ((byte[]) v).length + " bytes";
            }
            // The separator is added only once the builder holds more than the opening brace.
            s.append(s.length() > 1 ? ", " : "").append('"').append(key).append("\"=").append(v);
        }
        return s.append('}').toString();
    }

    /** A host app's manager, set up as the SDK's guide says. */
    private OnePassManager newManager() {
        // Turns off the static self-permission check, which the end of run() turns back on.
        OnePassManager.SetCheckSelfPermission(false);
        OnePassManager manager = new OnePassManager(app, host);
        // topsUrl is the local OnePassServer's base URL; the other three are fixed literal ids.
        manager.setInitInfo(topsUrl, "siteId", "svcId", "userId");
        manager.enableCustomView(true);
        return manager;
    }

    /** A job whose call returns nothing. */
    private static Callable<Object> sent(Runnable call) {
        // Wraps a call that returns nothing, so that run can print "sent" as its result.
        return () -> {
            call.run();
            return "sent";
        };
    }

    /** Calls a job, lets the SDK run until it goes quiet, and prints what came back. */
    private void run(String job, Callable<Object> call) {
        System.out.println("== " + job);
        // These counts mark where this job's server lines and host answers begin, for the subList
        // printing below.
        int seenServer = serverGot.get().size();
        int seenAnswers = answers.size();
        try {
            System.out.println("   returned: " + call.call());
            // activity starts at -1, so the first count always differs and restarts the quiet
            // timer. The loop ends after 600 ms with no change in server lines plus answers, or
            // after 8 s in all; counts of 0, 0, 1 reset the timer on the first and third pass.
            long end = System.currentTimeMillis() + 8000;
            long quietSince = System.currentTimeMillis();
            int activity = -1;
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 600) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                int now = serverGot.get().size() + answers.size();
                if (now != activity) {
                    activity = now;
                    quietSince = System.currentTimeMillis();
                }
            }
        } catch (Throwable t) {
            StackTraceElement where = null;
            for (StackTraceElement e : t.getStackTrace()) {
                // The first frame from the SDK's own packages is taken as where the job stopped;
                // if none is found, where stays null and only the throwable prints.
                if (e.getClassName().startsWith("com.dalleria") || e.getClassName().startsWith("com.priretec")) {
                    where = e;
                    break;
                }
            }
            System.out.println("   stopped: " + t + (where == null ? "" : " at " + where));
        }
        // Fetched again because the bio and log sources build a new list on each call.
        List<String> received = serverGot.get();
        for (String r : received.subList(seenServer, received.size())) {
            System.out.println("   server got: " + r);
        }
        for (String a : answers.subList(seenAnswers, answers.size())) {
            System.out.println("   host got: " + a);
        }
        // Prints "nothing" only when no message at all arrived for this job.
        if (answers.size() == seenAnswers) {
            System.out.println("   host got: nothing");
        }
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standin.AndroidKeyStoreProvider.install();   // the device's keystore, as the platform installs it
        server = new OnePassServer();
        // start(0) binds a free port and returns the base URL used as topsUrl.
        topsUrl = server.start(0);
        // This is the default source for run's server lines; it is replaced for the bio and log
        // sections and restored after each.
        serverGot = server::getReceived;
        System.out.println("stand-in server: " + topsUrl);

        // 5. utilities and settings
        run("makeSvcTrChallenge(\"challenge\")", () -> OnePassManager.makeSvcTrChallenge("challenge"));
        run("GetAppID", () -> OnePassManager.GetAppID(app));
        run("GetDeviceID", () -> OnePassManager.GetDeviceID(app));
        // SetHttpConnectionTimeout returns nothing, so the lambda returns "set" for printing.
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
            // Idles once so that anything the call posted runs before the next started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            // If an activity was started, Robolectric builds it and takes it through setup, and
            // its short class name is appended to the printed code.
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
                    // Tagged so that the discovery's answer can be told apart from the host's
                    // answers in the output.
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

        // 6. tokens, the bio-key store and certificates
        run("saveToken(\"account1\", \"token-1\", 601)", () -> newManager().saveToken("account1", "token-1", 601));
        run("saveTokenByteArray(\"account2\", 4 bytes, 602)",
                () -> newManager().saveTokenByteArray("account2", new byte[] { 1, 2, 3, 4 }, 602));
        run("getToken(\"account1\", 603)", () -> newManager().getToken("account1", 603));
        run("getTokenByteArray(\"account2\", 604)", () -> newManager().getTokenByteArray("account2", 604));
        run("checkToken(\"account1\")", () -> newManager().checkToken("account1"));
        run("deleteToken(\"account1\", 605)", () -> newManager().deleteToken("account1", 605));
        // A single helper instance serves both jobs below, so issue runs on the object whose key
        // pair was just generated.
        OPCertManagerHelper certs = OPCertManagerHelper.getInstance("", app);
        run("OPCertManagerHelper generateKeyPair(), getPublicKeyHASH()", () -> {
            certs.generateKeyPair();
            return certs.getPublicKeyHASH();
        });
        run("issue(tokenKey, handler, 606): the CA, then the key into the bio-key store", sent(() -> certs.issue(new byte[32], host, 606)));
        run("OPBioCertManager p7Sign(data, cert, encPrivateKey, tokenKey, signReqDt), checked with spongycastle", () -> {
            // Builds a self-signed 2048-bit RSA certificate valid from one day before now to one
            // day after (86400000 ms each way).
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair pair = kpg.generateKeyPair();   // the host's own certificate and key
            X500Name name = new X500Name("CN=host");
            long now = System.currentTimeMillis();
            byte[] cert = new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L),
                    name, SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
            byte[] tokenKey = new byte[32];
            // The PKCS#8 encoding of the private key is encrypted with AesCrypter under the token
            // key before it is handed to p7Sign.
            byte[] encPrivateKey = new AesCrypter().encrypt(pair.getPrivate().getEncoded(), tokenKey);   // as the store keeps it
            // The signing time is the current time formatted as yyyyMMddHHmmss, passed as UTF-8
            // bytes.
            Bundle signed = OPBioCertManager.getInstance(app).p7Sign("transfer 100".getBytes("UTF-8"), cert, encPrivateKey,
                    tokenKey, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)).getBytes("UTF-8"));
            // Parses the returned PKCS#7 SignedData, verifies its first signer against the same
            // certificate and reads the encapsulated content back as UTF-8.
            CMSSignedData p7 = new CMSSignedData(signed.getByteArray(OPCertManagerHelper.KEY_SIGNEDDATA));
            SignerInformation signer = p7.getSignerInfos().getSigners().iterator().next();
            return describe(signed) + ", verifies: "
                    + signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(cert)))
                    + ", content: " + new String((byte[]) p7.getSignedContent().getContent(), "UTF-8");
        });

        // 7. the bio server
        BioServer bioServer = new BioServer();
        // Keeps the previous tops URL so that BioServerManager's static URL can be restored after
        // this section.
        String oldTopsUrl = BioServerManager.GetTopsUrl();
        BioServerManager.SetTopsUrl(bioServer.start(0));
        // Registers the BioServer's public key with CryptoUtil; it is set back to null when the
        // section ends.
        CryptoUtil.setServerPublicKey(bioServer.getPublicKey());
        // Each bio request prints as its command, an arrow, its result code and its data.
        serverGot = () -> bioServer.getRequests().stream()
                .map(r -> r.command + " -> " + r.resultCode + " " + r.data).collect(Collectors.toList());
        BioServerManager bio = new BioServerManager(app);
        bio.setResultHandler(host);
        run("regist(\"bio\", \"dev\", \"key1\", \"tr1\", 701)", sent(() -> bio.regist("bio", "dev", "key1", "tr1", 701)));
        run("deregist(\"dev\", [\"key1\"], \"tr2\", 702)", sent(() -> bio.deregist("dev", new String[] { "key1" }, "tr2", 702)));
        run("change(\"key1\", \"bio\", \"bio2\", \"dev\", \"tr3\", \"site\", \"svc\", 703)",
                sent(() -> bio.change("key1", "bio", "bio2", "dev", "tr3", "site", "svc", 703)));
        run("changeConfirm(\"tr3\", 704)", sent(() -> bio.changeConfirm("tr3", 704)));
        run("authenticate(\"bio\", \"dev\", \"key1\", \"tr4\", \"0000#0000\", 705)",
                sent(() -> bio.authenticate("bio", "dev", "key1", "tr4", "0000#0000", 705)));
        run("changeVerify(\"dev\", \"key1\", \"bio\", \"tr5\", \"site\", \"svc\", \"0000#0000\", 706)",
                sent(() -> bio.changeVerify("dev", "key1", "bio", "tr5", "site", "svc", "0000#0000", 706)));
        run("checkLockStatus(\"key1\", \"site\", \"svc\", \"dev\", 707)",
                sent(() -> bio.checkLockStatus("key1", "site", "svc", "dev", 707)));
        // Undoes this section's static settings: the server stops first, then the key and the URL
        // go back.
        bioServer.stop();
        CryptoUtil.setServerPublicKey(null);
        BioServerManager.SetTopsUrl(oldTopsUrl);

        // 8. the SDK's log: to a file, by mail, to the log server
        LogServer logServer = new LogServer();
        // ServerConfig's base URL is pointed at the LogServer for this section, and the end of
        // run() clears it.
        ServerConfig.setBaseUrl(logServer.start(0));
        // Each upload prints its form fields, then its file field, file name and byte count.
        serverGot = () -> logServer.getUploads().stream()
                .map(u -> u.fields + " " + u.fileField + "=" + u.fileName + " (" + u.fileData.length + " bytes)")
                .collect(Collectors.toList());
        OPLoggerManager logs = OPLoggerManager.getInstance(app, "OnePassExample");
        run("OPLoggerManager.getInstance(ctx, tag).initLogger(\"userId\", \"siteId\", \"svcId\")", () -> {
            logs.initLogger("userId", "siteId", "svcId");
            // Reports whether log collection is on, and the log file's full path.
            return "collecting " + OPLoggerManager.GetIsCollectLog() + ", " + logs.getRootDirPath() + logs.getLogFileName();
        });
        run("OnePassLogger.i(tag, \"Host\", \"run\", \"a line from the host\"), then the log file", () -> {
            OnePassLogger.i("OnePassExample", "Host", "run", "a line from the host");
            // Reads the whole log file back, so the host's line can be checked after the logger
            // has written it.
            return "\n" + new String(Files.readAllBytes(new File(logs.getRootDirPath() + logs.getLogFileName()).toPath()), "UTF-8").trim();
        });
        run("sendLogFile(handler)", sent(() -> logs.sendLogFile(host)));
        run("sendLogFileWhihServer(handler)", sent(() -> logs.sendLogFileWhihServer(host)));
        logServer.stop();
        // Switches back to OnePassServer's records for the release job.
        serverGot = server::getReceived;

        run("release()", () -> {
            newManager().release();
            return "released";
        });
        server.stop();
        // leave the process as it was: the discovery above marked it as needing another FIDO client
        com.dalleria.touchen.onepass.sdk.datastore.OPDataManager.setReady(false);
        com.dalleria.touchen.onepass.sdk.datastore.ServerConfig.setBaseUrl("");
        // Restores the permission check that newManager turned off.
        OnePassManager.SetCheckSelfPermission(true);
    }
}
