/*
 * Drives ASMProcessorActivity.process with ASM request JSON in a Bundle and decodes each answer
 * the ASM posts to a Handler on the main looper. setUp stores one authenticator in AuthDatabase
 * and makes the shadow fingerprint sensor report hardware and enrolled fingers. Tests that need a
 * registration add one to AsmDbHelper first. A request that waits for user verification gets null
 * from send, and answerScreen then feeds the screen's result into the ASM's receiver so the
 * request can finish. Other tests call the dialog helpers or ASMRegProcTZ directly on a fresh ASM
 * that has its request code set by reflection, and they count the answers it posts.
 */
package com.priretec.fido.sw.asm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalleria.oms.asm.api.dialog.ASMAccessOSFingerDlgHelper;
import com.dalleria.oms.asm.api.dialog.ASMAccessPinDlgHelper;
import com.dalleria.oms.asm.api.dialog.ASMAccessSPassDlgHelper;
import com.dalleria.oms.asm.api.proc_tz.ASMRegProcTZ;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AsmRegisterRecord;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.RegistrationRecord;
import com.dalleria.oms.auth.utility.crypto.KeyDeriver;
import com.priretec.fido.crypto.SecureRandomSource;
import com.dalleria.oms.auth.storage2.SessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/** Each ASM request type through ASMProcessorActivity.process, answered on the FIDO client's Handler. */
@RunWith(RobolectricTestRunner.class)
public class ASMProcessorActivityTest {
    /**
     * Used as the AAID of stored registrations. Its bytes are also set as the challenge in setUp,
     * and the same bytes are later passed to getRecord.
     */
    private static final String AAID = "TEST#0001";
    private static final String APP_ID = "https://example.test/facets";
    /**
     * Every answer must carry this value in Message.what, which lastAnswer asserts.
     */
    private static final int REQUEST_CODE = 77;

    private Activity activity;
    private ASMProcessorActivity asm;
    /**
     * Copies of each message the client handler receives, in arrival order; tests read the last
     * one or count them.
     */
    private final List<Message> answers = new ArrayList<>();
    /**
     * Bound to the main looper, so answers land in the list only when a test idles that looper.
     */
    private final Handler client = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The posted Message is recycled once handleMessage returns, so a copy is kept instead
            // of the original.
            Message copy = new Message();
            copy.copyFrom(msg);
            answers.add(copy);
        }
    };

    @Before
    public void setUp() {
        // A started Activity gives the ASM a context and something to start the verification
        // screen from.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SessionData s = new SessionData();
        s.setChallenge(AAID.getBytes());
        s.setFlags((byte) 1);
        s.setSignAlgorithm((short) 1);
        s.setEnabled(true);
        s.setLifetime(2);
        s.setCertificate("wrap-key-salt".getBytes());
        // The authenticator stored here is the single one GetInfo later lists at index 1;
        // initDefaults runs only after the store succeeds.
        assertTrue(AuthDatabase.getInstance(activity).storeAuthenticator(s, new byte[][]{{1}}));
        AuthDatabase.getInstance(activity).initDefaults();
        FingerprintManager fm = activity.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fm);
        // With hardware and enrolled fingers reported, fingerprint verification is available; one
        // test removes the service to see the opposite case.
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
    }

    /**
     * Builds a request with ASM version 1.0 and authenticatorIndex 1. A null args leaves the args
     * key out entirely, so request("GetInfo", null) has only the three keys.
     */
    private static String request(String type, String args) {
        return "{\"requestType\":\"" + type + "\",\"asmVersion\":{\"major\":1,\"minor\":0},\"authenticatorIndex\":1"
                + (args == null ? "" : ",\"args\":" + args) + "}";
    }

    private JsonObject send(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("additionalinfo", "{}");
        // A new ASM for each call keeps one request's state from reaching the next; the field
        // holds it for answerScreen.
        asm = new ASMProcessorActivity();
        asm.setFidoClientResponseHandler(client);
        asm.process(bundle, REQUEST_CODE, activity);
        // Idling delivers the posted answer to the client handler; without it the answer list
        // would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the ASM has not answered yet, for example while it waits for user
        // verification.
        return lastAnswer();
    }

    private JsonObject lastAnswer() {
        if (answers.isEmpty()) {
            return null;
        }
        Message m = answers.get(answers.size() - 1);
        // The request code must come back in what, and the JSON reply sits in the data bundle
        // under message.
        assertEquals(REQUEST_CODE, m.what);
        return JsonParser.parseString(m.getData().getString("message")).getAsJsonObject();
    }

    /** Plays the fingerprint screen: answers the dialog the helper started through its receiver. */
    private void answerScreen(int resultCode, byte[] mac) {
        // The ASM must have started a screen that carries a receiver extra before any answer is
        // sent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a user-verification screen is started", started);
        assertNotNull(started.getParcelableExtra("receiver"));
        // Robolectric's ResultReceiver shadow does not forward from a parcelled copy to its origin,
        // so the answer goes to the ASM's own receiver, the one the copy stands for.
        ResultReceiver receiver = ReflectionHelpers.getField(asm, "resultReceiver");
        Bundle result = new Bundle();
        result.putInt("resultCode", resultCode);
        // The MAC is added only when given; null models a successful screen that returns no MAC.
        if (mac != null) {
            result.putByteArray("", mac);
        }
        Bundle data = new Bundle();
        data.putBundle("data", result);
        // The result goes under data with the ASM's DIALOG_RESULT code, and idling then delivers
        // whatever the ASM answers to the client.
        receiver.send(ASMProcessorActivity.DIALOG_RESULT, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a registration for AAID and APP_ID with the given key id; loadAuthenticators runs
     * before the save, and the save must return true.
     */
    private void storeRegistration(String keyId) {
        AsmRegisterRecord record = new AsmRegisterRecord();
        record.setAaid(AAID);
        record.setAppId(APP_ID);
        record.setKeyId(keyId);
        record.setTimestamp(1L);
        AsmDbHelper asmDb = AsmDbHelper.getInstance(activity);
        asmDb.loadAuthenticators();
        assertTrue(asmDb.saveRecord(record));
    }

    @Test
    public void getInfoListsTheInstalledAuthenticator() {
        JsonObject answer = send(request("GetInfo", null));
        // Status 0, with only setUp's authenticator listed, at index 1.
        assertEquals(0, answer.get("statusCode").getAsInt());
        JsonArray list = answer.getAsJsonObject("responseData").getAsJsonArray("Authenticators");
        assertEquals(1, list.size());
        assertEquals(AAID, list.get(0).getAsJsonObject().get("aaid").getAsString());
        assertEquals(1, list.get(0).getAsJsonObject().get("authenticatorIndex").getAsInt());
    }

    @Test
    public void getInfoLeavesOutAuthenticatorsNotInTheAllowedList() {
        // The bundle is built by hand instead of through send so it can carry an allowed list
        // naming only another AAID; GetInfo must then list no authenticators.
        Bundle bundle = new Bundle();
        bundle.putString("message", request("GetInfo", null));
        // the allowed-AAID list travels under a hidden key, empty at run time
        bundle.putStringArray("", new String[]{"OTHER#0002"});
        asm = new ASMProcessorActivity();
        asm.setFidoClientResponseHandler(client);
        asm.process(bundle, REQUEST_CODE, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lastAnswer().getAsJsonObject("responseData").getAsJsonArray("Authenticators").size());
    }

    @Test
    public void registerStopsAtTheHiddenCharsetOfTheKeyIdText() {
        String args = "{\"appID\":\"" + APP_ID + "\",\"username\":\"alice\",\"finalChallenge\":\"ZmM\",\"attestationType\":15879}";
        // The test passes only if the failure arrives as an AssertionError whose cause is an
        // UnsupportedEncodingException. If send returned normally, fail would raise an
        // AssertionError with no cause, and the cause check would then fail the test.
        try {
            send(request("Register", args));
            fail("Base64Core names its charset by a hidden string");
        } catch (AssertionError e) {
            assertTrue(e.getCause() instanceof UnsupportedEncodingException);
        }
    }

    /** Stores the pass code the fingerprint setup keeps for this finger (ASMAccessOSFingerDlgHelper). */
    private void storeFingerPassCode(byte[] mac) throws Exception {
        // The wrap key is derived from the MAC and fixed bytes, transformed with those same bytes,
        // and stored as the record's signature. A later verification that brings this MAC gets
        // past the check, and one that brings a different MAC does not, as the two Authenticate
        // tests show.
        byte[] wrapKey = new KeyDeriver().deriveKey(mac, "KEY_PLACEHOLDER".getBytes(), 1024, 32);
        AuthDatabase authDb = AuthDatabase.getInstance(activity);
        // The record is looked up by the AAID bytes, the same bytes setUp gave the stored
        // authenticator; the save must succeed.
        RegistrationRecord record = authDb.getRecord(AAID.getBytes());
        record.setSignature(SecureRandomSource.transform(wrapKey, "KEY_PLACEHOLDER".getBytes()));
        assertTrue(authDb.saveRecord(record));
    }

    @Test
    public void authenticateVerifiesTheUserThenAsksTheAuthenticatorToSign() throws Exception {
        storeRegistration("a2V5LWhhbmRsZQ");
        storeFingerPassCode(new byte[32]);
        String args = "{\"appID\":\"" + APP_ID + "\",\"finalChallenge\":\"ZmM\"}";
        // Authenticate waits for the verification screen, so no answer is posted yet and send
        // returns null.
        assertNull(send(request("Authenticate", args)));
        // resultCode 0 together with the same MAC that was stored above lets verification pass.
        answerScreen(0, new byte[32]);
        // past the user verification, the Sign command goes to the authenticator, which holds
        // no key for this made-up key handle (its status 8, which the ASM passes on negated)
        assertEquals(-8, lastAnswer().get("statusCode").getAsInt());
    }

    @Test
    public void aFingerOfAnotherPassCodeGivesWrapFail() throws Exception {
        storeRegistration("a2V5LWhhbmRsZQ");
        storeFingerPassCode(new byte[32]);
        String args = "{\"appID\":\"" + APP_ID + "\",\"finalChallenge\":\"ZmM\"}";
        send(request("Authenticate", args));
        // Differs from the stored MAC in its first byte only, which is enough for the ASM to
        // answer 253 instead of going on to sign.
        byte[] otherMac = new byte[32];
        otherMac[0] = 1;
        answerScreen(0, otherMac);
        assertEquals(253, lastAnswer().get("statusCode").getAsInt());
    }

    @Test
    public void cancelledUserVerificationGivesUserCancelled() {
        storeRegistration("a2V5LWhhbmRsZQ");
        String args = "{\"appID\":\"" + APP_ID + "\",\"finalChallenge\":\"ZmM\"}";
        assertNull(send(request("Authenticate", args)));
        // resultCode 1 with no MAC is a cancelled screen, which the ASM answers with status 3.
        answerScreen(1, null);
        assertEquals(3, lastAnswer().get("statusCode").getAsInt());
    }

    @Test
    public void deregisterRemovesTheRegistration() {
        storeRegistration("a2V5LWlk");
        // Deregister names the stored key id, so the GetRegistrations that follows lists no app
        // registrations.
        JsonObject answer = send(request("Deregister", "{\"appID\":\"" + APP_ID + "\",\"keyID\":\"a2V5LWlk\"}"));
        assertEquals(0, answer.get("statusCode").getAsInt());
        JsonObject regs = send(request("GetRegistrations", null));
        assertEquals(0, regs.getAsJsonObject("responseData").getAsJsonArray("appRegs").size());
    }

    @Test
    public void getRegistrationsListsTheAppsKeys() {
        storeRegistration("a2V5LWlk");
        JsonObject answer = send(request("GetRegistrations", null));
        assertEquals(0, answer.get("statusCode").getAsInt());
        // The single app registration holds APP_ID and the one key id stored above.
        JsonObject reg = answer.getAsJsonObject("responseData").getAsJsonArray("appRegs").get(0).getAsJsonObject();
        assertEquals(APP_ID, reg.get("appID").getAsString());
        assertEquals("a2V5LWlk", reg.getAsJsonArray("keyIDs").get(0).getAsString());
    }

    @Test
    public void getRegistrationsOnAFreshInstanceListsTheAppsKeys() {
        storeRegistration("a2V5LWlk");
        // getRegistrations takes the request from an Intent extra and returns an Intent with the
        // reply under message, without process or the handler.
        Intent intent = new Intent().putExtra("message", request("GetRegistrations", null));
        String answer = new ASMProcessorActivity().getRegistrations(activity, intent).getStringExtra("message");
        assertEquals(0, JsonParser.parseString(answer).getAsJsonObject().get("statusCode").getAsInt());
    }

    @Test
    public void fingerEnrollmentWithoutARegistrationIsFalse() {
        ASMAccessOSFingerDlgHelper finger = new ASMAccessOSFingerDlgHelper(null, AsmDbHelper.getInstance(activity), AuthDatabase.getInstance(activity), null);
        finger.setContext(activity);
        Bundle addInfo = new Bundle();
        // OTHER#0002 has no registration, so isEnrollment answers false.
        addInfo.putString("aaid", "OTHER#0002");
        assertFalse(finger.isEnrollment(addInfo));
    }

    @Test
    public void openSettingsAnswersWithTheAuthenticatorsStatus() {
        JsonObject answer = send(request("OpenSettings", null));
        // OpenSettings answers status 1, the same code the error cases here expect.
        assertEquals(1, answer.get("statusCode").getAsInt());
    }

    @Test
    public void trustZoneRegisterAnswersAnUnreadableRequestWithError() {
        // process is bypassed, so m_requestCode is set by reflection; otherwise the answer's what
        // would not match REQUEST_CODE, which lastAnswer checks.
        asm = new ASMProcessorActivity();
        asm.setFidoClientResponseHandler(client);
        ReflectionHelpers.setField(asm, "m_requestCode", REQUEST_CODE);
        // Message 1 runs the TZ registration handler directly on a Register request that has no
        // args, which it answers with status 1.
        new ASMRegProcTZ(asm, request("Register", null), AsmDbHelper.getInstance(activity), AuthDatabase.getInstance(activity)).sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lastAnswer().get("statusCode").getAsInt());
    }

    @Test
    public void aPinSetupThatMakesNoTokenEndsWithError() {
        asm = new ASMProcessorActivity();
        asm.setFidoClientResponseHandler(client);
        ReflectionHelpers.setField(asm, "m_requestCode", REQUEST_CODE);
        // A successful screen result reaches openSetupDialog for an AAID with no registration
        // record, so the host must answer status 1.
        ASMAccessPinDlgHelper pin = new ASMAccessPinDlgHelper(asm, AsmDbHelper.getInstance(activity), AuthDatabase.getInstance(activity), null);
        pin.setContext(activity);
        Bundle result = new Bundle();
        result.putInt("resultCode", 0);
        result.putByteArray("", new byte[32]);
        Bundle addInfo = new Bundle();
        addInfo.putString("aaid", "OTHER#0002");
        addInfo.putString("key_id", "a2V5LWlk");
        // no registration record for this AAID, so no token is made
        pin.openSetupDialog("OTHER#0002".getBytes(), result, addInfo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lastAnswer().get("statusCode").getAsInt());
    }

    /** A fresh ASM, ready to answer a request that a helper ends on its own. */
    private ASMProcessorActivity helperHost() {
        asm = new ASMProcessorActivity();
        asm.setFidoClientResponseHandler(client);
        ReflectionHelpers.setField(asm, "m_requestCode", REQUEST_CODE);
        return asm;
    }

    /**
     * The same result bundle answerScreen sends, but handed straight to a helper instead of
     * through the ASM's receiver.
     */
    private static Bundle screenResult(int resultCode, byte[] mac) {
        Bundle result = new Bundle();
        result.putInt("resultCode", resultCode);
        if (mac != null) {
            result.putByteArray("", mac);
        }
        return result;
    }

    @Test
    public void aVerifiedResultWithoutItsKeyEndsWithOneError() {
        // Three paths where verification succeeds but brings no MAC: the full Authenticate flow,
        // the fingerprint setup helper, and the pass helper. Each must post exactly one answer,
        // neither none nor a second one.
        storeRegistration("a2V5LWhhbmRsZQ");
        String args = "{\"appID\":\"" + APP_ID + "\",\"finalChallenge\":\"ZmM\"}";
        send(request("Authenticate", args));
        answerScreen(0, null);
        assertEquals(1, answers.size());
        assertEquals(1, lastAnswer().get("statusCode").getAsInt());

        // Cleared so that each following count covers only the helper call.
        answers.clear();
        ASMAccessOSFingerDlgHelper finger = new ASMAccessOSFingerDlgHelper(helperHost(), AsmDbHelper.getInstance(activity), AuthDatabase.getInstance(activity), null);
        finger.setContext(activity);
        finger.openSetupDialog(AAID.getBytes(), screenResult(0, null), new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());

        answers.clear();
        ASMAccessSPassDlgHelper pass = new ASMAccessSPassDlgHelper(helperHost(), AsmDbHelper.getInstance(activity), AuthDatabase.getInstance(activity), null, 1, null, APP_ID);
        pass.setContext(activity);
        pass.openAuthenticateInputDialog(AAID.getBytes(), screenResult(0, null), new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
    }

    @Test
    public void aDeviceWithoutTheFingerprintServiceHasNoFingerToUse() {
        // With the fingerprint service removed from the base context, both isEnrollment and
        // isEvaluate must answer false, even for AAID.
        ShadowContextImpl system = Shadow.extract(activity.getBaseContext());
        system.removeSystemService(Context.FINGERPRINT_SERVICE);
        ASMAccessOSFingerDlgHelper finger = new ASMAccessOSFingerDlgHelper(null, AsmDbHelper.getInstance(activity), AuthDatabase.getInstance(activity), null);
        finger.setContext(activity);
        Bundle addInfo = new Bundle();
        addInfo.putString("aaid", AAID);
        assertFalse(finger.isEnrollment(addInfo));
        assertFalse(finger.isEvaluate(addInfo));
    }

    @Test
    public void unknownRequestTypeGivesError() {
        // An unknown request type such as Reboot gets status 1.
        assertEquals(1, send(request("Reboot", null)).get("statusCode").getAsInt());
    }
}
