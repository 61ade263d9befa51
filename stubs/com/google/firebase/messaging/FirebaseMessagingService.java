/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: an Android Service that turns
 * the intents it is started with into onMessageReceived / onNewToken calls, as the system's
 * messaging events reach the app.
 *   action com.google.firebase.MESSAGING_EVENT: extra "from" is the sender,
 *       "gcm.notification.body" the notification body, every other String extra is a data entry;
 *   action com.google.firebase.messaging.NEW_TOKEN: extra "token" is the new token.
 * A subclass, or a test, may also call onMessageReceived with a RemoteMessage built directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /**
     * Called for each message received; the base class does nothing with it.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Called when a new registration token is issued; the base class does nothing with it.
     */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(toMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static RemoteMessage toMessage(Bundle extras) {
        Map<String, String> data = new HashMap<String, String>();
        String from = null;
        String body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                if (key.equals("from")) {
                    from = (String) value;
                } else if (key.equals("gcm.notification.body")) {
                    body = (String) value;
                } else if (!key.startsWith("gcm.") && !key.startsWith("google.")) {
                    data.put(key, (String) value);
                }
            }
        }
        return new RemoteMessage(from, data, body);
    }
}
