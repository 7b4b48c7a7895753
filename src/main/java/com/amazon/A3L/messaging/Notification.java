/*
 * Holds one notification as private fields with no setters of their own; only the nested
 * NotificationBuilder writes them, and readers use the getters. The FCM path fills every field
 * from Firebase's notification, so the same getters serve messages from either platform.
 */
package com.amazon.A3L.messaging;

import android.net.Uri;

/**
 * A message's notification, the same for both platforms: ADM's a3l.notification.* keys and FCM's
 * notification are copied into one through NotificationBuilder. Fields the message leaves out
 * stay null, or false.
 */
public class Notification {

    private String title;
    private String body;
    private String channelId;
    private String clickAction;
    private String color;
    /**
     * A primitive, so an absent flag cannot be told apart from false; the Long and Integer fields
     * use null for absent instead.
     */
    private boolean defaultSound;
    /**
     * Null when the message carried no event time.
     */
    private Long eventTime;
    private String icon;
    /**
     * On the ADM side NotificationParams parses counts, priority and visibility as a long and
     * narrows them with intValue, so a payload value of "4294967297" arrives here as 1.
     */
    private Integer notificationCount;
    private Integer notificationPriority;
    private boolean localOnly;
    private String sound;
    private boolean sticky;
    private String tag;
    /**
     * The array is stored and returned by reference, so changing the caller's array after
     * setTitleLocArgs also changes this notification; bodyLocArgs behaves the same way.
     */
    private String[] titleLocArgs;
    private String titleLocKey;
    private String[] bodyLocArgs;
    private String bodyLocKey;
    private Integer visibility;
    /**
     * An android Uri, the type that Firebase's getImageUrl returns.
     */
    private Uri image;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getClickAction() {
        return clickAction;
    }

    public String getColor() {
        return color;
    }

    public boolean getDefaultSound() {
        return defaultSound;
    }

    public Long getEventTime() {
        return eventTime;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getNotificationCount() {
        return notificationCount;
    }

    public Integer getNotificationPriority() {
        return notificationPriority;
    }

    public boolean getLocalOnly() {
        return localOnly;
    }

    public String getSound() {
        return sound;
    }

    public boolean getSticky() {
        return sticky;
    }

    public String getTag() {
        return tag;
    }

    public String[] getTitleLocArgs() {
        return titleLocArgs;
    }

    public String getTitleLocKey() {
        return titleLocKey;
    }

    public String[] getBodyLocArgs() {
        return bodyLocArgs;
    }

    public String getBodyLocKey() {
        return bodyLocKey;
    }

    public Integer getVisibility() {
        return visibility;
    }

    public Uri getImage() {
        return image;
    }

    public static class NotificationBuilder {
        /**
         * The builder fills a single Notification in place, so createNotification returns that
         * same object every time, and setters called afterwards still change it.
         */
        private final Notification notification = new Notification();

        public NotificationBuilder setTitle(final String title) {
            notification.title = title;
            return this;
        }

        public NotificationBuilder setBody(final String body) {
            notification.body = body;
            return this;
        }

        public NotificationBuilder setChannelId(final String channelId) {
            notification.channelId = channelId;
            return this;
        }

        public NotificationBuilder setClickAction(final String clickAction) {
            notification.clickAction = clickAction;
            return this;
        }

        public NotificationBuilder setColor(final String color) {
            notification.color = color;
            return this;
        }

        public NotificationBuilder setDefaultSound(final boolean defaultSound) {
            notification.defaultSound = defaultSound;
            return this;
        }

        public NotificationBuilder setEventTime(final Long eventTime) {
            notification.eventTime = eventTime;
            return this;
        }

        public NotificationBuilder setIcon(final String icon) {
            notification.icon = icon;
            return this;
        }

        public NotificationBuilder setNotificationCount(final Integer notificationCount) {
            notification.notificationCount = notificationCount;
            return this;
        }

        public NotificationBuilder setNotificationPriority(final Integer notificationPriority) {
            notification.notificationPriority = notificationPriority;
            return this;
        }

        public NotificationBuilder setLocalOnly(final boolean localOnly) {
            notification.localOnly = localOnly;
            return this;
        }

        public NotificationBuilder setSound(final String sound) {
            notification.sound = sound;
            return this;
        }

        public NotificationBuilder setSticky(final boolean sticky) {
            notification.sticky = sticky;
            return this;
        }

        public NotificationBuilder setTag(final String tag) {
            notification.tag = tag;
            return this;
        }

        /**
         * Null means the title has no localization arguments; an empty array is kept as it is.
         */
        public NotificationBuilder setTitleLocArgs(final String[] titleLocArgs) {
            notification.titleLocArgs = titleLocArgs;
            return this;
        }

        public NotificationBuilder setTitleLocKey(final String titleLocKey) {
            notification.titleLocKey = titleLocKey;
            return this;
        }

        public NotificationBuilder setBodyLocArgs(final String[] bodyLocArgs) {
            notification.bodyLocArgs = bodyLocArgs;
            return this;
        }

        public NotificationBuilder setBodyLocKey(final String bodyLocKey) {
            notification.bodyLocKey = bodyLocKey;
            return this;
        }

        public NotificationBuilder setVisibility(final Integer visibility) {
            notification.visibility = visibility;
            return this;
        }

        public NotificationBuilder setImage(final Uri image) {
            notification.image = image;
            return this;
        }

        /**
         * Nothing is checked, so a notification whose fields are all null or false is accepted.
         */
        public Notification createNotification() {
            return notification;
        }
    }
}
