package com.priretec.fido.client.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.application.DiscoveryData;
import com.priretec.fido.uaf.application.UAFMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** UAFClient.startUAF through UAFProcessor and ASMRequester to the in-process ASM and back. */
@RunWith(RobolectricTestRunner.class)
public class UAFClientTest {
    private final List<Message> answers = new ArrayList<Message>();
    private Handler handler;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(Message.obtain(msg));
            }
        };
    }

    private Message run(String intentType, String protocolMessage, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("UAFIntentType", intentType);
        if (protocolMessage != null) {
            UAFMessage message = new UAFMessage();
            message.setUafProtocolMessage(protocolMessage);
            intent.putExtra("message", message.toJson());
        }
        answers.clear();
        UAFClient client = UAFClient.getInstance();
        client.setResponseHandler(handler, requestCode);
        client.startUAF(activity, intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertEquals(requestCode, answers.get(0).what);
        return answers.get(0);
    }

    private Authenticator[] discover() {
        Bundle data = run("DISCOVER", null, 3500).getData();
        assertEquals("DISCOVER_RESULT", data.getString("UAFIntentType"));
        assertEquals(0, data.getShort("errorCode"));
        assertEquals(Activity.RESULT_OK, data.getInt("resultCode"));
        DiscoveryData discovery = new DiscoveryData();
        discovery.fromJSON(data.getString("discoveryData"));
        return discovery.getAvailableAuthenticators();
    }

    @Test
    public void discoverAnswersWithTheAuthenticatorsTheAsmReports() {
        Authenticator[] authenticators = discover();

        assertTrue(authenticators.length > 0);
    }

    @Test
    public void registrationRequestGoesToTheAsmAndItsAnswerComesBack() {
        String aaid = discover()[0].getAaid();
        String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"https://rp.example\","
                + "\"serverData\":\"sd\"},\"challenge\":\"Y2hhbGxlbmdlMTIz\",\"username\":\"alice\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}}]";

        Bundle data = run("UAF_OPERATION", request, 3501).getData();

        assertEquals("UAF_OPERATION_RESULT", data.getString("UAFIntentType"));
    }

    @Test
    public void requestNoAuthenticatorMeetsAnswersError5() {
        String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"https://rp.example\"},"
                + "\"challenge\":\"Y2hhbGxlbmdlMTIz\",\"username\":\"alice\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"FFFF#FFFF\"]}]]}}]";

        Bundle data = run("UAF_OPERATION", request, 3501).getData();

        assertEquals(5, data.getShort("errorCode"));
        assertEquals(0, data.getInt("resultCode"));
    }
}
