/*
 * Platform-neutral wrapper around a received push message that holds either a Firebase
 * RemoteMessage or an ADMRemoteMessage. createRemoteMessage picks the source from the
 * MESSAGE_PLATFORM_TYPE extra of a broadcast intent. One of two private factories then fills the
 * matching field and the type tag. Every getter switches on that tag: FCM values come straight
 * from the Firebase object, while ADM supplies only data and notification and returns null or 0
 * for the rest.
 */
package com.amazon.A3L.messaging;

import android.content.Intent;

import com.amazon.A3L.messaging.ADM.messaging.ADMRemoteMessage;
import com.amazon.A3L.messaging.FCM.FCMMessagingHelper;
import com.amazon.A3L.messaging.exception.InvalidConfigException;

import java.util.Map;

public class RemoteMessage {

    private com.google.firebase.messaging.RemoteMessage fcmRemoteMessage;
    private ADMRemoteMessage admRemoteMessage;
    /**
     * The tag that every getter switches on. The factories set it to ADM_REMOTE_MESSAGE or
     * FCM_REMOTE_MESSAGE and fill only the matching wrapped field, leaving the other null.
     */
    private String remoteMessageType;

    public static RemoteMessage createRemoteMessage(Intent intent) {
        // getExtras is dereferenced directly, so the intent must carry extras. A missing or
        // unrecognised type, including null, ends in the InvalidConfigException branch.
        String messagePlatformType = intent.getExtras().getString("MESSAGE_PLATFORM_TYPE");
        if ("ADM_REMOTE_MESSAGE".equals(messagePlatformType)) {
            return createRemoteMessageFromADMIntent(intent);
        } else if ("FCM_REMOTE_MESSAGE".equals(messagePlatformType)) {
            // The FCM path expects the Firebase message itself as a parcelable under
            // ORIGINAL_FCM_REMOTE_MESSAGE, rather than rebuilding it from separate extras.
            com.google.firebase.messaging.RemoteMessage fcmRemoteMessage = intent.getParcelableExtra("ORIGINAL_FCM_REMOTE_MESSAGE");
            return createRemoteMessageFromFCMRemoteMessage(fcmRemoteMessage);
        } else {
            throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    private static RemoteMessage createRemoteMessageFromADMIntent(Intent intent) {
        RemoteMessage remoteMessage = new RemoteMessage();
        remoteMessage.remoteMessageType = "ADM_REMOTE_MESSAGE";
        // The builder receives the whole extras bundle, including the MESSAGE_PLATFORM_TYPE entry
        // read above.
        remoteMessage.admRemoteMessage = new ADMRemoteMessage.ADMRemoteMessageBuilder(intent.getExtras()).build();
        return remoteMessage;
    }

    private static RemoteMessage createRemoteMessageFromFCMRemoteMessage(com.google.firebase.messaging.RemoteMessage fcmRemoteMessage) {
        RemoteMessage remoteMessage = new RemoteMessage();
        remoteMessage.remoteMessageType = "FCM_REMOTE_MESSAGE";
        // The Firebase object is kept by reference, and each getter reads from it when called.
        remoteMessage.fcmRemoteMessage = fcmRemoteMessage;
        return remoteMessage;
    }

    public String getRemoteMessageType() {
        return remoteMessageType;
    }

    public Map<String, String> getData() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getData();
            case "ADM_REMOTE_MESSAGE":
                return admRemoteMessage.getData();
            // Reached only if the tag holds neither known value, which the two factories never
            // produce.
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public Notification getNotification() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                // The Firebase notification is converted into this library's Notification type,
                // while the ADM side already returns one.
                return FCMMessagingHelper.transformFCMNotificationToA3LNotification(fcmRemoteMessage.getNotification());
            case "ADM_REMOTE_MESSAGE":
                return admRemoteMessage.getNotification();
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public String getCollapseKey() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getCollapseKey();
            case "ADM_REMOTE_MESSAGE":
                // ADM messages give no collapse key here. This and the later ADM branches return
                // null for strings and 0 for numbers instead of throwing.
                return null;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public String getFrom() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getFrom();
            case "ADM_REMOTE_MESSAGE":
                return null;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public String getMessageId() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getMessageId();
            case "ADM_REMOTE_MESSAGE":
                return null;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public String getMessageType() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getMessageType();
            case "ADM_REMOTE_MESSAGE":
                return null;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public int getOriginalPriority() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getOriginalPriority();
            case "ADM_REMOTE_MESSAGE":
                // For ADM, both priority getters return 0 whatever the message contains.
                return 0;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public int getPriority() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getPriority();
            case "ADM_REMOTE_MESSAGE":
                return 0;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public String getSenderId() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getSenderId();
            case "ADM_REMOTE_MESSAGE":
                return null;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public long getSentTime() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getSentTime();
            case "ADM_REMOTE_MESSAGE":
                // For ADM this returns 0 whatever the message contains, so a zero result does not
                // show that a sent time was read.
                return 0;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public String getTo() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getTo();
            case "ADM_REMOTE_MESSAGE":
                return null;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }

    public int getTtl() {
        switch (remoteMessageType) {
            case "FCM_REMOTE_MESSAGE":
                return fcmRemoteMessage.getTtl();
            case "ADM_REMOTE_MESSAGE":
                // The ADM TTL is likewise fixed at 0. Only FCM messages report a value taken from
                // the message.
                return 0;
            default: throw new InvalidConfigException("Invalid Message Platform Type");
        }
    }


}
