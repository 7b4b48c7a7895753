package com.amazon.A3L.messaging.ADM.notification;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Reads the a3l.notification.* keys of an ADM payload. ADM sends every value as a string, so
 * numbers, flags and localization arguments are parsed here.
 */
public class NotificationParams {

    private static final String NOTIFICATION_PREFIX = "a3l.notification.";
    private final Bundle data;

    public NotificationParams(Bundle data) {
        this.data = new Bundle(data);
    }

    public String getString(String key) {
        return data.getString(key);
    }

    /**
     * "true" (in any case) or "1" is true; anything else, or no value, is false.
     */
    public boolean getBoolean(String key) {
        String value = getString(key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    /**
     * Null when the value is absent or not a number.
     */
    public Long getLong(String key) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            SentryLogcatAdapter.w("ADM", "Couldn't parse value of " + key + " into a long: " + value);
            return null;
        }
    }

    public Integer getNotificationCount() {
        return getInteger(NOTIFICATION_PREFIX + "notification_count");
    }

    public Integer getNotificationPriority() {
        return getInteger(NOTIFICATION_PREFIX + "notification_priority");
    }

    public Integer getVisibility() {
        return getInteger(NOTIFICATION_PREFIX + "visibility");
    }

    private Integer getInteger(String key) {
        Long value = getLong(key);
        return value == null ? null : value.intValue();
    }

    /**
     * The JSON array of strings under key + "_loc_args"; null when absent or not an array.
     */
    public String[] getLocalizationArgs(String key) {
        String json = getString(key + "_loc_args");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            String[] args = new String[array.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = array.optString(i);
            }
            return args;
        } catch (JSONException e) {
            SentryLogcatAdapter.w("ADM", "Malformed " + key + "_loc_args: " + json);
            return null;
        }
    }

    /**
     * The value under key when there is one; else the app's string resource named under
     * key + "_loc_key", formatted with the localization arguments; else null.
     */
    public String getPossibleLocalizedString(Resources resources, String packageName, String key) {
        String value = getString(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        String locKey = getString(key + "_loc_key");
        if (TextUtils.isEmpty(locKey)) {
            return null;
        }
        int id = resources.getIdentifier(locKey, "string", packageName);
        if (id == 0) {
            SentryLogcatAdapter.w("ADM", key + "_loc_key resource " + locKey + " not found");
            return null;
        }
        String[] args = getLocalizationArgs(key);
        return args == null ? resources.getString(id) : resources.getString(id, (Object[]) args);
    }

    /**
     * A copy of the payload without the a3l.notification.* keys.
     */
    public Bundle bundleWithNotificationParametersRemoved() {
        Bundle bundle = new Bundle(data);
        for (String key : data.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                bundle.remove(key);
            }
        }
        return bundle;
    }
}
