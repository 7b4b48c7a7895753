/*
 * Stand-in for Firebase Cloud Messaging's message: made from the Bundle that FCM delivers
 * ("google.*" message fields, "gcm.notification.*" notification fields, the rest data), with the
 * getters that A3L reads.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable {

    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            return new RemoteMessage(in.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        // Any key with the gcm.notification. prefix yields a Notification here; FCM's class checks
        // the gcm.n.e flag and also reads the shorter gcm.n. prefix.
        for (String key : bundle.keySet()) {
            if (key.startsWith(Notification.PREFIX)) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        // FCM's class falls back to a plain message_id key when google.message_id is absent; this
        // stub does not.
        return bundle.getString("google.message_id");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public int getOriginalPriority() {
        return priority(bundle.getString("google.original_priority", bundle.getString("google.priority")));
    }

    public int getPriority() {
        // FCM's class first reads google.delivered_priority; this stub reads only google.priority.
        return priority(bundle.getString("google.priority"));
    }

    public String getSenderId() {
        return bundle.getString("google.c.sender.id");
    }

    public long getSentTime() {
        // Only a String value is read here; FCM's class also accepts a Long sent time, and
        // likewise an Integer TTL.
        Long sentTime = parseLong(bundle.getString("google.sent_time"));
        return sentTime == null ? 0 : sentTime;
    }

    public String getTo() {
        return bundle.getString("google.to");
    }

    public int getTtl() {
        Long ttl = parseLong(bundle.getString("google.ttl"));
        return ttl == null ? 0 : ttl.intValue();
    }

    private static int priority(String priority) {
        if ("high".equals(priority)) {
            return PRIORITY_HIGH;
        }
        return "normal".equals(priority) ? PRIORITY_NORMAL : PRIORITY_UNKNOWN;
    }

    private static Long parseLong(String value) {
        try {
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    public static class Notification {
        static final String PREFIX = "gcm.notification.";
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        private String get(String field) {
            return bundle.getString(PREFIX + field);
        }

        private boolean flag(String field) {
            return "1".equals(get(field)) || Boolean.parseBoolean(get(field));
        }

        /**
         * No range is checked here; FCM's class gives null for a negative count and for a priority
         * or visibility outside Android's notification ranges.
         */
        private Integer integer(String field) {
            Long value = parseLong(get(field));
            return value == null ? null : value.intValue();
        }

        private String[] args(String field) {
            try {
                if (get(field) == null) {
                    return null;
                }
                JSONArray array = new JSONArray(get(field));
                String[] args = new String[array.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = array.getString(i);
                }
                return args;
            } catch (JSONException e) {
                return null;
            }
        }

        public String getTitle() {
            return get("title");
        }

        public String getBody() {
            return get("body");
        }

        public String getChannelId() {
            return get("channel_id");
        }

        public String getClickAction() {
            return get("click_action");
        }

        public String getColor() {
            return get("color");
        }

        public boolean getDefaultSound() {
            return flag("default_sound");
        }

        public Long getEventTime() {
            return parseLong(get("event_time"));
        }

        public String getIcon() {
            return get("icon");
        }

        public Integer getNotificationCount() {
            return integer("notification_count");
        }

        public Integer getNotificationPriority() {
            return integer("notification_priority");
        }

        public boolean getLocalOnly() {
            return flag("local_only");
        }

        public String getSound() {
            return get("sound");
        }

        public boolean getSticky() {
            return flag("sticky");
        }

        public String getTag() {
            return get("tag");
        }

        public String[] getTitleLocalizationArgs() {
            return args("title_loc_args");
        }

        public String getTitleLocalizationKey() {
            return get("title_loc_key");
        }

        public String[] getBodyLocalizationArgs() {
            return args("body_loc_args");
        }

        public String getBodyLocalizationKey() {
            return get("body_loc_key");
        }

        public Integer getVisibility() {
            return integer("visibility");
        }

        public Uri getImageUrl() {
            return get("image") == null ? null : Uri.parse(get("image"));
        }
    }
}
