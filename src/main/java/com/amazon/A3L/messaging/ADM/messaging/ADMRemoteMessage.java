/*
 * Turns an ADM payload Bundle into the message the app reads. The builder only holds the Bundle,
 * and the private constructor runs ADMMessageExtractor over it, so data and notification are fixed
 * when build is called and the getters just return them.
 */
package com.amazon.A3L.messaging.ADM.messaging;

import android.os.Bundle;

import com.amazon.A3L.messaging.Notification;

import java.util.Map;

/**
 * An ADM message as the app sees it: the payload's data and its notification, split out by
 * ADMMessageExtractor.
 */
public class ADMRemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    private ADMRemoteMessage(ADMRemoteMessageBuilder builder) {
        data = ADMMessageExtractor.extractDataMessage(builder.bundle);
        notification = ADMMessageExtractor.extractNotification(builder.bundle);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class ADMRemoteMessageBuilder {
        private final Bundle bundle;

        public ADMRemoteMessageBuilder(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * Each call makes a new message and extracts again from the same Bundle.
         */
        public ADMRemoteMessage build() {
            return new ADMRemoteMessage(this);
        }
    }
}
