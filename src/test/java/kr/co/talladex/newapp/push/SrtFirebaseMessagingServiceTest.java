/*
 * Runs the messaging service against a local PushBroker. start launches the broker, fixes
 * ANDROID_ID, creates the service and makes push_host resolve to the broker's address in both the
 * service and the application. A data message's PUSH_MSG JSON goes to onMessageReceived, and the
 * notification posted under id 1 is inspected: with MSGIDX present, the full text comes from the
 * broker and the index is stored; otherwise the payload's message is the big text. Token
 * registration is checked by asking the broker which token it now holds for the device.
 */
package kr.co.talladex.newapp.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import kr.co.talladex.newapp.R;
import kr.co.talladex.newapp.webview.SRWebActivity;
import standin.PushBroker;

@RunWith(RobolectricTestRunner.class)
public class SrtFirebaseMessagingServiceTest {
    private PushBroker broker;
    private SrtFirebaseMessagingService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getPort.
        broker = new PushBroker(0);
        // The tests address the broker under A1B2, the key the service must derive from this
        // ANDROID_ID for the sends and lookups to match.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1-b2");
        service = Robolectric.buildService(SrtFirebaseMessagingService.class).create().get();
        pointPushHostAtBroker(service);
        // Both contexts are patched so push_host resolves to the broker whichever context the
        // service's code reads it from.
        pointPushHostAtBroker(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        broker.stop();
    }

    /** push_host names this machine; here it names the broker this test started on a free port. */
    private void pointPushHostAtBroker(ContextWrapper context) {
        Context base = context.getBaseContext();
        Resources r = base.getResources();
        String host = "http://localhost:" + broker.getPort();
        // A Resources subclass over the real assets answers only push_host differently; every
        // other id falls through to the real values.
        Resources resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.push_host ? host : super.getString(id);
            }
        };
        // mBase is the context a ContextWrapper delegates to; replacing it with a wrapper whose
        // getResources returns the patched instance reroutes every resource lookup made through
        // this context.
        ReflectionHelpers.setField(context, "mBase", new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    /** A data message as the messaging host delivers it; returns the notification it posted. */
    private Notification receive(String pushMsg) {
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("PUSH_MSG", pushMsg);
        service.onMessageReceived(new RemoteMessage(message));
        // The service posts under id 1, so that id is read back; if nothing was posted the callers
        // fail on a null notification.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static String bigText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    @Test
    public void messageWithIndexShowsTheBrokersFullText() {
        // send returns the index under which the broker stored the text for the device key; that
        // index goes into MSGIDX.
        String index = broker.send("A1B2", "열차 운행 시간이 변경되었습니다. 수서 09:30 → 09:45");
        Notification notification = receive("{\"MSGIDX\":\"" + index + "\",\"message\":\"운행 시간 변경\"}");
        assertEquals("SRT", notification.getChannelId());
        assertEquals("SR 알림", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("운행 시간 변경", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("열차 운행 시간이 변경되었습니다. 수서 09:30 → 09:45", bigText(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SRWebActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("운행 시간 변경", tap.getStringExtra("msg"));
        // The index from the message is kept as MSGIDX in the TALLADEX preferences.
        assertEquals(index, service.getSharedPreferences("TALLADEX", Context.MODE_PRIVATE).getString("MSGIDX", null));
    }

    @Test
    public void messageWithoutIndexDoesNotAskTheBroker() {
        // The broker holds a message, but without MSGIDX the service must not fetch it, so the big
        // text stays the payload's.
        broker.send("A1B2", "다른 안내");
        assertEquals("예매 안내", bigText(receive("{\"message\":\"예매 안내\"}")));
    }

    @Test
    public void brokerWithoutTheMessageLeavesThePayloadText() {
        // Index 7 was never sent, so the broker has nothing for it and the payload text is kept.
        assertEquals("예매 안내", bigText(receive("{\"MSGIDX\":\"7\",\"message\":\"예매 안내\"}")));
    }

    @Test
    public void newTokenReachesTheBroker() {
        // Running AsyncTask work inline makes the token upload complete before the looper is idled
        // and the broker is queried.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", broker.token("A1B2"));
    }
}
