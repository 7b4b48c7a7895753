/*
 * Connects Firebase Cloud Messaging to A3L. It checks whether the Firebase messaging class can be
 * loaded, wraps a Firebase RemoteMessage in an Intent tagged for A3L's FCM branch, and copies
 * Firebase's notification into the Notification type that both platforms share.
 */
package com.amazon.A3L.messaging.FCM;

import android.content.Context;
import android.content.Intent;

import com.amazon.A3L.messaging.Notification;
import com.google.firebase.messaging.RemoteMessage;

/**
 * A helper class to do FCM messaging related things
 */
public class FCMMessagingHelper {

    /**
     * True when the FCM class is present, probed by name as ADMMessagingHelper probes ADM's.
     */
    public boolean isFCMAvailable(Context applicationContext) {
        // Availability depends only on whether the class loads; nothing checks whether Firebase is
        // configured or reachable.
        try {
            Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Wrap an FCM message in an Intent tagged with its messaging platform type
     */
    public Intent transformFCMMessageIntoIntent(final RemoteMessage remoteMessage) {
        Intent intent = new Intent();
        // RemoteMessage.createRemoteMessage reads this tag to choose how to unwrap the Intent; an
        // unknown tag such as "X" makes it throw InvalidConfigException, as A3LMessagingRulesTest
        // checks.
        intent.putExtra("MESSAGE_PLATFORM_TYPE", "FCM_REMOTE_MESSAGE");
        // Firebase's RemoteMessage is Parcelable, so the whole message travels as a single extra
        // under this key.
        intent.putExtra("ORIGINAL_FCM_REMOTE_MESSAGE", remoteMessage);
        return intent;
    }

    /**
     * Copies FCM's notification field by field; a message without one gives null.
     */
    public static Notification transformFCMNotificationToA3LNotification(final RemoteMessage.Notification notification) {
        // A data-only message has no notification, so callers receive null and must check for it,
        // as GameMessagingService does.
        if (notification == null) {
            return null;
        }
        // Every field is copied as it is. The localization keys and arguments stay unresolved
        // here, whereas ADM's NotificationParams can look up the string resource itself.
        return new Notification.NotificationBuilder()
                .setTitle(notification.getTitle())
                .setBody(notification.getBody())
                .setChannelId(notification.getChannelId())
                .setClickAction(notification.getClickAction())
                .setColor(notification.getColor())
                .setDefaultSound(notification.getDefaultSound())
                .setEventTime(notification.getEventTime())
                .setIcon(notification.getIcon())
                .setNotificationCount(notification.getNotificationCount())
                .setNotificationPriority(notification.getNotificationPriority())
                .setLocalOnly(notification.getLocalOnly())
                .setSound(notification.getSound())
                .setSticky(notification.getSticky())
                .setTag(notification.getTag())
                .setTitleLocArgs(notification.getTitleLocalizationArgs())
                .setTitleLocKey(notification.getTitleLocalizationKey())
                .setBodyLocArgs(notification.getBodyLocalizationArgs())
                .setBodyLocKey(notification.getBodyLocalizationKey())
                .setVisibility(notification.getVisibility())
                .setImage(notification.getImageUrl())
                .createNotification();
    }
}
