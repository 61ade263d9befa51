/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message with its sender, its
 * data payload and, when it carries one, a notification body.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    /**
     * The notification part of a message.
     */
    public static final class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param from   the sender, e.g. "/topics/name" for a topic message
     * @param data   the data payload, copied; null for none
     * @param body   the notification body; null for a message without a notification
     */
    public RemoteMessage(String from, Map<String, String> data, String body) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.notification = body == null ? null : new Notification(body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
