/*
 * Stand-in for Google Play services' advertising-id service. The id and the limit-tracking flag
 * are read from the device's secure settings "advertising_id" and "limit_ad_tracking"; a device
 * without an id answers as an unavailable service does, with an IOException.
 */
package com.google.android.gms.ads.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String id = Settings.Secure.getString(resolver, "advertising_id");
        if (id == null) {
            throw new IOException("Advertising id service not available");
        }
        return new Info(id, Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
