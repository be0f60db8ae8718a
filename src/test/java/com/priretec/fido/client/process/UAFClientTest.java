/*
 * Drives UAFClient.startUAF with several intent types against the ASM inside the same process.
 * setUp gives the activity's package a signing certificate, stores one authenticator for AAID in
 * AuthDatabase and fills defaults. start builds the intent, clears answers, registers the handler
 * under a request code and idles the main looper, so any answer is delivered before start returns.
 * answer then requires exactly one message with that code. The tests cover discovery,
 * deregistration of a saved record, a registration that ends in an AssertionError, a version
 * mismatch and an unknown intent type.
 */
package com.priretec.fido.client.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AsmRegisterRecord;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.SessionData;
import com.priretec.fido.client.asm.process.ASMManager;
import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.application.DiscoveryData;
import com.priretec.fido.uaf.application.UAFMessage;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/** UAFClient.startUAF through UAFProcessor and ASMRequester to the in-process ASM and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UAFClientTest {
    private static final String AAID = "ABCD#0001";
    private final List<Message> answers = new ArrayList<Message>();
    private Handler handler;
    private Activity activity;

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume, so it is usable as startUAF's
        // caller.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // an installed app has a signing certificate
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }) };
        // the authenticator, as its own setup installs it
        SessionData authenticator = new SessionData();
        // The AAID bytes are supplied only here; discovery is later required to report exactly
        // this AAID.
        authenticator.setChallenge(AAID.getBytes());
        authenticator.setFlags((byte) 1);
        authenticator.setSignAlgorithm((short) 1);
        authenticator.setEnabled(true);
        authenticator.setLifetime(2);
        authenticator.setCertificate(new byte[] { 1, 2, 3 });
        // The second argument is an array holding one one-byte array. Storing must succeed before
        // initDefaults runs on the same database.
        assertTrue(AuthDatabase.getInstance(activity).storeAuthenticator(authenticator, new byte[][] { { 1 } }));
        AuthDatabase.getInstance(activity).initDefaults();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // after dispatch.
                answers.add(Message.obtain(msg));
            }
        };
    }

    /**
     * upv and policy are spliced in as raw JSON, so callers must pass valid JSON objects.
     */
    private static String regRequest(String upv, String policy) {
        return "[{\"header\":{\"upv\":" + upv + ",\"op\":\"Reg\",\"appID\":\"https://rp.example\",\"serverData\":\"sd\"},"
                + "\"challenge\":\"Y2hhbGxlbmdlMTIz\",\"username\":\"alice\",\"policy\":" + policy + "}]";
    }

    private void start(String intentType, String protocolMessage, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("UAFIntentType", intentType);
        // DISCOVER and unknown types carry no protocol message, so no "message" extra is added.
        if (protocolMessage != null) {
            UAFMessage message = new UAFMessage();
            message.setUafProtocolMessage(protocolMessage);
            intent.putExtra("message", message.toJson());
        }
        // Cleared so answer sees only this call's message; the handler persists between calls.
        answers.clear();
        UAFClient client = UAFClient.getInstance();
        client.setResponseHandler(handler, requestCode);
        client.startUAF(activity, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bundle answer(int requestCode) {
        assertEquals(1, answers.size());
        assertEquals(requestCode, answers.get(0).what);
        return answers.get(0).getData();
    }

    private static String[] aaids(Authenticator[] authenticators) {
        String[] aaids = new String[authenticators.length];
        for (int i = 0; i < aaids.length; i++) {
            aaids[i] = authenticators[i].getAaid();
        }
        return aaids;
    }

    @Test
    public void discoverAnswersWithTheAuthenticatorsTheAsmReports() {
        start("DISCOVER", null, 3500);

        Bundle data = answer(3500);
        assertEquals("DISCOVER_RESULT", data.getString("UAFIntentType"));
        assertEquals(0, data.getShort("errorCode"));
        assertEquals(Activity.RESULT_OK, data.getInt("resultCode"));
        DiscoveryData discovery = new DiscoveryData();
        discovery.fromJSON(data.getString("discoveryData"));
        // The expected list comes from ASMManager's own report. It must match both what discovery
        // returned and the single AAID from setUp.
        AuthenticatorInfo[] reported = ASMManager.getAllAuthenticators();
        String[] expected = new String[reported.length];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = reported[i].getAaid();
        }
        assertArrayEquals(expected, aaids(discovery.getAvailableAuthenticators()));
        assertArrayEquals(new String[] { AAID }, expected);
    }

    @Test
    public void deregistrationRequestGoesToTheAsmAndItsAnswerComesBack() {
        String keyID = "a2V5SWRPZlRoZVJlZ2lzdHJhdGlvbldpdGgzMmNoYXJz";
        AsmRegisterRecord record = new AsmRegisterRecord();
        record.setAaid(AAID);
        record.setAppId("https://rp.example");
        record.setKeyId(keyID);
        record.setTimestamp(1L);
        AsmDbHelper asmDb = AsmDbHelper.getInstance(activity);
        // The authenticators are loaded before the record is saved; saveRecord must return true
        // for the deregistration to have a record to remove.
        asmDb.loadAuthenticators();
        assertTrue(asmDb.saveRecord(record));
        String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"https://rp.example\"},"
                + "\"authenticators\":[{\"aaid\":\"" + AAID + "\",\"keyID\":\"" + keyID + "\"}]}]";

        start("UAF_OPERATION", request, 3503);

        Bundle data = answer(3503);
        assertEquals("UAF_OPERATION_RESULT", data.getString("UAFIntentType"));
        assertEquals(0, data.getShort("errorCode"));
        assertEquals(Activity.RESULT_OK, data.getInt("resultCode"));
        // The ASM removed the only record, so the Dereg really reached the store before the answer
        // came back.
        assertTrue(asmDb.loadRecords().isEmpty());
    }

    @Test
    public void registrationRequestStopsAtTheFinalChallengesHiddenCharset() {
        try {
            // A valid version 1.0 request accepting UAFV1TLV goes past the version check and fails
            // later, unlike the version 2 request below.
            start("UAF_OPERATION", regRequest("{\"major\":1,\"minor\":0}",
                    "{\"accepted\":[[{\"assertionSchemes\":[\"UAFV1TLV\"]}]]}"), 3501);
            fail("final challenge encoded");
        } catch (AssertionError e) {
            assertTrue(e.getCause() instanceof UnsupportedEncodingException);
        }
        // No message was delivered before the failure.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void requestOfAnotherVersionAnswersTheCheckCode() {
        // Major version 2 is expected to be refused before any ASM call.
        start("UAF_OPERATION", regRequest("{\"major\":2,\"minor\":0}", "{\"accepted\":[]}"), 3501);

        Bundle data = answer(3501);
        // The refusal keeps the request's intent type rather than a _RESULT type, and it carries
        // error -12 with resultCode 0.
        assertEquals("UAF_OPERATION", data.getString("UAFIntentType"));
        assertEquals(-12, data.getShort("errorCode"));
        assertEquals(0, data.getInt("resultCode"));
    }

    @Test
    public void unknownIntentTypeAnswersProtocolError() {
        start("SOMETHING", null, 3501);

        // An unrecognised intent type answers error code 6 under the same request code.
        assertEquals(6, answer(3501).getShort("errorCode"));
    }
}
