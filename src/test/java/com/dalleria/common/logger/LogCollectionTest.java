/*
 * Robolectric tests for log collection. They cover writing to a rolling file after initLogger,
 * zipping the log with a password and offering it for mail, uploading the zip to a local log
 * server, failure replies, and the per-tag write switches. Each test gets the manager for tag "T"
 * and initialises it with fixed user, site and service ids, which the upload test expects back as
 * form fields. Send results arrive as Bundles on a main-looper Handler.
 */
package com.dalleria.common.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.LogServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogCollectionTest {
    private Application app;
    private OPLoggerManager manager;
    private final List<Bundle> replies = new ArrayList<>();
    /**
     * Messages to this Handler run only when a test idles the main Looper, which is why each send
     * is followed by an idle call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.getData());
        }
    };
    private LogServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = OPLoggerManager.getInstance(app, "T");
        manager.initLogger("user1", "site1", "svc1");
    }

    @After
    public void tearDown() {
        // Only the upload test starts a server.
        if (server != null) {
            server.stop();
        }
    }

    private File logFile() {
        return new File(manager.getRootDirPath() + manager.getLogFileName());
    }

    private File[] zips() {
        File[] files = new File(manager.getZipDirPath()).listFiles();
        // listFiles returns null for a missing directory. Returning an empty array instead lets
        // zips().length read as 0.
        return files == null ? new File[0] : files;
    }

    /**
     * Replies from network threads arrive late. The loop runs up to 200 rounds of idling plus a 50
     * ms sleep, about 10 seconds, before the test fails.
     */
    private void waitForReply() throws InterruptedException {
        for (int i = 0; i < 200 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (replies.isEmpty()) {
                Thread.sleep(50);
            }
        }
        assertFalse("no reply reached the Handler", replies.isEmpty());
    }

    // Job 1: initLogger starts file logging; what the SDK logs lands in the rolling file.
    @Test
    public void initLoggerWritesSdkLogToRollingFile() throws Exception {
        assertTrue(OPLoggerManager.GetIsCollectLog());
        assertEquals(app.getFilesDir() + "/LOGFILE/", manager.getRootDirPath());

        OnePassLogger.i("T", "Cls", "method", "sdk line");
        RaonLogger.printHex(new byte[]{'h', 'i'});

        String text = new String(Files.readAllBytes(logFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("sdk line"));
        // printHex writes each byte as two hex digits followed by a colon, then the text, so 'h'
        // and 'i' (0x68, 0x69) appear as "68:69:hi".
        assertTrue(text, text.contains("68:69:hi"));
    }

    // Job 2: the confirm dialog stops at its button labels (resources looked up by hidden names);
    // "send" zips the log with a password, the hidden send mode ends sendLog with false,
    // and sendToEmail opens a chooser for the zipped file.
    @Test
    public void sendByMailZipsLogAndOpensChooser() throws Exception {
        RaonLogger.printHex(new byte[]{'m', 'a', 'i', 'l'});
        try {
            manager.sendLogFile(handler);
            fail("the dialog's button label is a resource with a hidden name");
        } catch (Resources.NotFoundException expected) {
        }

        // The send listener is called directly, because the dialog that would hold it cannot be
        // built.
        new SendLogListener(manager, handler).onClick(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        // With a default of true, a missing sendResult key fails this check instead of passing it.
        assertFalse(replies.get(0).getBoolean("sendResult", true));
        assertEquals(1, zips().length);
        assertTrue(new ZipFile(zips()[0]).isEncrypted());
        // Zipping moves the log out: one encrypted zip exists and the plain log file is gone.
        assertFalse(logFile().exists());

        assertTrue(OPLoggerSender.getInstance("T").sendToEmail(app));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The mail Intent must grant read access so that the chosen app can open the zip through
        // its URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void cancelInConfirmDialogReportsFailure() {
        new CancelSendListener(manager, handler).onClick(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        assertFalse(replies.get(0).getBoolean("sendResult", true));
    }

    // Job 3: sendLogFileWhihServer zips the log and stops at the hidden send mode; the upload
    // handler posts the zip to the log server at ServerConfig.getBaseUrl() and the callback
    // reports the reply to the Handler (its resultCode is not the hidden success code).
    @Test
    public void sendToServerDeliversZippedLog() throws Exception {
        server = new LogServer();
        // The server's URL becomes the base URL, and the same value goes to setSendSvcInfo as the
        // upload target.
        ServerConfig.setBaseUrl(server.start(0));
        manager.setSendSvcInfo(ServerConfig.getBaseUrl(), app.getPackageName());
        manager.setDeviceId("mac1");
        RaonLogger.printHex(new byte[]{'s', 'r', 'v'});

        manager.sendLogFileWhihServer(handler);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the zip step's reply leaves index 0 for the upload's reply.
        assertFalse(replies.remove(0).getBoolean("sendResult", true));
        File zip = zips()[0];

        OPLoggerSender sender = OPLoggerSender.getInstance("T");
        Bundle data = new Bundle();
        data.putString("", zip.getPath());                      // the handler's (hidden) key
        Message msg = sender.sendLogHandler.obtainMessage();
        msg.setData(data);
        // The sender is primed as if one file were being sent, with no replies or successes yet,
        // so its counts cover just this upload.
        sender.mRespHandler = handler;
        sender.mFileCnt = 1;
        sender.mRespCnt = 0;
        sender.mSuccessCnt = 0;
        sender.sendLogHandler.sendMessage(msg);
        // The upload ends on an HTTP callback thread, so the test polls for the reply.
        waitForReply();

        assertEquals(1, server.getUploads().size());
        LogServer.Upload upload = server.getUploads().get(0);
        assertEquals("site1", upload.fields.get("siteId"));
        assertEquals("user1", upload.fields.get("userId"));
        assertEquals("mac1", upload.fields.get("deviceMac"));
        assertEquals(app.getPackageName(), upload.fields.get("packageName"));
        assertEquals("logFile", upload.fileField);
        // The posted file part matches the zip on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), upload.fileData);
        assertNotNull(replies.get(0));
        assertFalse(replies.get(0).getBoolean("sendResult", true));
    }

    @Test
    public void aReplyCutOffMidBodyStillAnswersTheHandler() throws Exception {
        OPLoggerSender sender = OPLoggerSender.getInstance("T");
        sender.mRespHandler = handler;
        sender.mFileCnt = 1;
        sender.mRespCnt = 0;
        sender.mSuccessCnt = 0;
        // The first read fails, as a body cut off after the headers would. The body still declares
        // 100 bytes.
        Source cutOff = new ForwardingSource(new Buffer()) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                throw new ProtocolException("unexpected end of stream");
            }
        };
        Response reply = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, 100, Okio.buffer(cutOff))).build();

        // onResponse is called directly with no Call. The Handler must still get a failed
        // sendResult.
        new LogUploadCallback(new LogUploadHandler(sender), new Bundle(), handler.obtainMessage(), "none.zip")
                .onResponse(null, reply);
        waitForReply();

        assertFalse(replies.get(0).getBoolean("sendResult", true));
    }

    @Test
    public void sendToServerWithNothingZippedReportsFailure() {
        // The zip directory starts empty, so there is nothing to upload.
        manager.initZipDir();
        assertFalse(OPLoggerSender.getInstance("T").sendToServer(handler));
    }

    // Job 4: the log switches the SDK reads, global and per tag.
    @Test
    public void writableLogSwitchesPerTag() {
        // Global writing is set off, then tagA on. tagB reads off and tagA reads on, and after the
        // per-tag call the untagged getter also reads on.
        OPLoggerManager.SetIsWritableLog(false);
        OPLoggerManager.SetIsWritableLog(true, "tagA");
        assertFalse(OPLoggerManager.GetIsWritableLog("tagB"));
        assertTrue(OPLoggerManager.GetIsWritableLog("tagA"));
        assertTrue(OPLoggerManager.GetIsWritableLog());
    }
}
