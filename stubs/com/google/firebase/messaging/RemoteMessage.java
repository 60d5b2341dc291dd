/* Stand-in for Firebase Cloud Messaging's RemoteMessage: a received message with its sender and
 * notification (title, body, image URL). */
package com.google.firebase.messaging;

import android.net.Uri;

public final class RemoteMessage {
    private final String from;
    private final Notification notification;

    private RemoteMessage(String from, Notification notification) {
        this.from = from;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final Uri imageUrl;

        private Notification(String title, String body, Uri imageUrl) {
            this.title = title;
            this.body = body;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getImageUrl() {
            return imageUrl;
        }
    }

    /** Builds a message as it arrives from the sender {@code from}. */
    public static final class Builder {
        private final String from;
        private Notification notification;

        public Builder(String from) {
            this.from = from;
        }

        /** imageUrl may be null for a notification without an image. */
        public Builder setNotification(String title, String body, String imageUrl) {
            notification = new Notification(title, body, imageUrl == null ? null : Uri.parse(imageUrl));
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, notification);
        }
    }
}
