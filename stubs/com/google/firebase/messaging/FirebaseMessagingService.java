// Stand-in for Firebase Messaging's service base (firebase-messaging is served only as an AAR whose
// dependencies the registry lacks): a Service that hands the messaging host's intents to
// onMessageReceived and onNewToken, off the main thread as the library does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** A data or notification message; its extras are the message. */
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** A new registration token, in the extra "token". */
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Starts a new thread for each intent, so two messages can be handled at once and out of
        // order; the library handles them one at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (intent != null && NEW_TOKEN.equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra("token"));
                } else if (intent != null && MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
