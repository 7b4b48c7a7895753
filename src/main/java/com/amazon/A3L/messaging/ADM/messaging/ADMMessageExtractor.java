/*
 * Splits an incoming ADM message Bundle into application data and an optional Notification. Keys
 * beginning with "a3l." are reserved for the library. extractDataMessage copies every other key
 * into a string map, and extractNotification reads the "a3l.notification." keys through
 * NotificationParams to fill a Notification builder. The two methods are independent, and each
 * scans the bundle's key set on its own.
 */
package com.amazon.A3L.messaging.ADM.messaging;

import android.net.Uri;
import android.os.Bundle;

import com.amazon.A3L.messaging.ADM.notification.NotificationParams;
import com.amazon.A3L.messaging.Notification;

import java.util.HashMap;
import java.util.Map;

public class ADMMessageExtractor {


    /**
     * Bundle.getString returns null for a value that is not a String, so such a key stays in the
     * map with a null value. For example, an int under "score" becomes "score" mapped to null. The
     * prefix check includes the dot, so a key such as "a3lx" is kept.
     */
    public static Map<String, String> extractDataMessage(Bundle bundle) {
      Map<String, String> dataBundle = new HashMap<>();

      for (String key : bundle.keySet()) {
        // Don't include a3l parameters in data
        if(!(key.startsWith("a3l."))){
          dataBundle.put(key, bundle.getString(key));
        }
      }

      return dataBundle;
    }

    /**
     * The loop only tests whether any notification key exists. The first match builds the whole
     * Notification from all parameters at once and returns. So a bundle holding only
     * "a3l.notification.tag" still yields a Notification, with every other field taken from
     * whatever the getters give for a missing key.
     */
    public static Notification extractNotification(Bundle bundle) {
      for (String key : bundle.keySet()) {
        if (key.startsWith("a3l.notification.")) {
          NotificationParams notificationBundle = new NotificationParams(bundle);
          Notification.NotificationBuilder notificationBuilder =
              new Notification.NotificationBuilder()
                  .setTitle(notificationBundle.getString("a3l.notification.title"))
                  .setBody(notificationBundle.getString("a3l.notification.body"))
                  .setChannelId(notificationBundle.getString("a3l.notification.channel_id"))
                  .setClickAction(notificationBundle.getString("a3l.notification.click_action"))
                  .setColor(notificationBundle.getString("a3l.notification.color"))
                  .setDefaultSound(notificationBundle.getBoolean("a3l.notification.default_sound"))
                  .setEventTime(notificationBundle.getLong("a3l.notification.event_time"))
                  .setIcon(notificationBundle.getString("a3l.notification.icon"))
                  .setNotificationCount(notificationBundle.getNotificationCount())
                  .setNotificationPriority(notificationBundle.getNotificationPriority())
                  .setLocalOnly(notificationBundle.getBoolean("a3l.notification.local_only"))
                  .setSound(notificationBundle.getString("a3l.notification.sound"))
                  .setSticky(notificationBundle.getBoolean("a3l.notification.sticky"))
                  .setTag(notificationBundle.getString("a3l.notification.tag"))
                  .setTitleLocArgs(notificationBundle.getLocalizationArgs("a3l.notification.title"))
                  .setTitleLocKey(notificationBundle.getString("a3l.notification.title_loc_key"))
                  .setBodyLocArgs(notificationBundle.getLocalizationArgs("a3l.notification.body"))
                  .setBodyLocKey(notificationBundle.getString("a3l.notification.body_loc_key"))
                  .setVisibility(notificationBundle.getVisibility());

          // The image is set only when the key is present. Its string is parsed into a Uri without
          // any check.
          if (notificationBundle.getString("a3l.notification.image") != null) {
            notificationBuilder.setImage(Uri.parse(notificationBundle.getString("a3l.notification.image")));
          }

          return notificationBuilder.createNotification();
        }
      }

      // Returning null means there was no notification included in the payload
      return null;
    }

}
