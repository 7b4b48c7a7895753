/*
 * Turns NotificationParams into an unbuilt Notification.Builder plus a tag and id, wrapped in
 * DisplayNotificationInfo. createNotificationInfo creates the builder, picking a channel on
 * Android O and later, then applies each setter in turn. Each setter reads one "a3l.notification."
 * parameter and leaves the builder's default when the value is missing or unusable. Sound,
 * defaults and priority are applied only below O, because from O on the channel governs them.
 * Problems are logged as warnings and handled by falling back to a default rather than by
 * throwing.
 */
package com.amazon.A3L.messaging.ADM.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Random;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Contains some static methods for converting a NotificationParams instance
 * into a Notification.
 */
public class CommonNotificationBuilder {

  /**
   * Channel used whenever the requested channel id is empty or was not created by the app. It is
   * created on first use, with the label below as its user-visible name.
   */
  public static final String ADM_FALLBACK_NOTIFICATION_CHANNEL =
      "adm_fallback_notification_channel";
  public static final String ADM_FALLBACK_NOTIFICATION_CHANNEL_LABEL = "Miscellaneous";


  /**
   * The id is always 0, so a notification is identified by its tag alone. A second message with
   * the same tag replaces the first on screen. The builder is returned unbuilt so the caller can
   * still add a downloaded image.
   */
  public static DisplayNotification.DisplayNotificationInfo createNotificationInfo(
      Context applicationContext, NotificationParams notificationParameters) {

    // The builder comes first because, from Android O, the channel must be passed when the builder
    // is constructed.
    Notification.Builder builder = getNotificationBuilder(applicationContext, notificationParameters);

    setTitle(applicationContext, builder, notificationParameters);
    setBody(applicationContext, builder, notificationParameters);
    setSmallIcon(applicationContext, builder, notificationParameters);
    setClickAction(applicationContext, builder, notificationParameters);
    setSound(applicationContext, builder, notificationParameters);
    setEventTime(builder, notificationParameters);
    setDefaults(builder, notificationParameters);
    setColor(builder, notificationParameters);

    // param passed in is named "sticky" which is actually NOT
    // the same as the Notification.Builder setAutoCancel
    setSticky(builder, notificationParameters);

    setLocalOnly(builder, notificationParameters);
    setNotificationPriority(builder, notificationParameters);
    setVisibility(builder, notificationParameters);
    setNotificationCount(builder, notificationParameters);

    return new DisplayNotification.DisplayNotificationInfo(builder, getTag(notificationParameters), 0);
  }


 private static Notification.Builder getNotificationBuilder(
      Context applicationContext, NotificationParams notificationParameters) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return new Notification.Builder(applicationContext, getOrCreateNotificationChannel(
          applicationContext, notificationParameters.getString("a3l.notification.channel_id")));
    } else {
      return new Notification.Builder(applicationContext);
    }
  }

  /**
   * Resolution order: the requested id if the app has already created that channel, otherwise the
   * fallback channel, created with default importance if it does not yet exist. For example, a
   * request for "promo" that the app never created logs a warning and yields the fallback id. An
   * empty id skips the warning.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private static String getOrCreateNotificationChannel(Context applicationContext,
                                                      String maybeChannelId) {
    NotificationManager manager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

    // Without a NotificationManager the fallback id is returned without being created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null) {
      return ADM_FALLBACK_NOTIFICATION_CHANNEL;
    }

    if (!TextUtils.isEmpty(maybeChannelId)) {
      if (manager.getNotificationChannel(maybeChannelId) != null) {
        return maybeChannelId;
      } else {
        SentryLogcatAdapter.w("ADM",
            "ChannelId requested is " + maybeChannelId
                + " has not been created by the app."
                + "Default ChannelId will be used");
      }
    }

    // The fallback channel is created only when it is absent, so later calls reuse the existing
    // one.
    if (manager.getNotificationChannel(ADM_FALLBACK_NOTIFICATION_CHANNEL) == null) {
      manager.createNotificationChannel(new NotificationChannel(
          ADM_FALLBACK_NOTIFICATION_CHANNEL,
          ADM_FALLBACK_NOTIFICATION_CHANNEL_LABEL,
          NotificationManager.IMPORTANCE_DEFAULT));
    }
    return ADM_FALLBACK_NOTIFICATION_CHANNEL;
  }

  private static void setTitle(
      Context applicationContext, Notification.Builder builder, NotificationParams notificationParameters) {

    // NotificationParams resolves the title from the app's resources and package name. A null or
    // empty result leaves the builder without a content title.
    String title = notificationParameters.getPossibleLocalizedString(
          applicationContext.getResources(), applicationContext.getPackageName(), "a3l.notification.title");
      if (!TextUtils.isEmpty(title)) {
        builder.setContentTitle(title);
      }
  }

  private static void setBody(
      Context applicationContext, Notification.Builder builder, NotificationParams notificationParameters) {
    String body = notificationParameters.getPossibleLocalizedString(
          applicationContext.getResources(), applicationContext.getPackageName(), "a3l.notification.body");
      if (!TextUtils.isEmpty(body)) {
        builder.setContentText(body);
        // BigTextStyle lets a long body expand. DisplayNotification later replaces this style with
        // BigPictureStyle when an image is downloaded.
        builder.setStyle(new Notification.BigTextStyle().bigText(body));
      }
    }

  private static void setSmallIcon(
      Context applicationContext, Notification.Builder builder, NotificationParams notificationParameters) {
    builder.setSmallIcon(
        getSmallIcon(
            applicationContext.getPackageManager(),
            applicationContext.getResources(),
            applicationContext.getPackageName(),
            notificationParameters.getString("a3l.notification.icon")));
  }

  /**
   * Lookup order: the named drawable, then the named mipmap, then the app's own icon, then the
   * system default. For example, a name found only under mipmap returns the mipmap id. An id of 0
   * means "not found" at every step.
   */
  private static int getSmallIcon(
      PackageManager packageManager, Resources resources, String packageName, String maybeIcon) {
    int icon = 0;

    if (!TextUtils.isEmpty(maybeIcon)) {
      icon = resources.getIdentifier(maybeIcon, "drawable", packageName);
      if (icon != 0) {
        return icon;
      }

      icon = resources.getIdentifier(maybeIcon, "mipmap", packageName);
      if (icon != 0) {
        return icon;
      }

      SentryLogcatAdapter.w(
          "ADM",
          "Icon resource "
              + maybeIcon
              + " not found. Notification will use default App Icon");
    }

    // Attempt use app icon
    try {
      // An app that declares no icon yields 0 here, which the check below catches.
      icon = packageManager.getApplicationInfo(packageName, 0).icon;
    } catch (PackageManager.NameNotFoundException ex) {
      // logging the exception and continuing below to default to a placeholder.
      SentryLogcatAdapter.w("ADM", "Could not get own application info: " + ex);
    }

    // The system icon guarantees a nonzero resource, because a notification needs a valid small
    // icon.
    if (icon == 0) {
      icon = android.R.drawable.sym_def_app_icon;
    }

    return icon;
  }

  private static void setClickAction(
      Context applicationContext, Notification.Builder builder, NotificationParams notificationParameters) {
    builder.setContentIntent(
        createContentIntent(
            applicationContext,
            applicationContext.getPackageName(),
            notificationParameters,
            applicationContext.getPackageManager()));
  }

  /**
   * Returns null when no target Activity exists, so the notification is shown but a tap launches
   * nothing. The message's non-notification extras are attached so the opened Activity receives
   * the data.
   */
  private static PendingIntent createContentIntent(
      Context applicationContext,
      String packageName,
      NotificationParams notificationParameters,
      PackageManager packageManager) {
    Intent contentIntent = createTargetIntent(packageName, notificationParameters, packageManager);
    if (contentIntent == null) {
      SentryLogcatAdapter.w("ADM", "No Activity found to launch app");
      return null;
    }

    // addFlags keeps the FLAG_ACTIVITY_NEW_TASK set by createTargetIntent, giving NEW_TASK plus
    // CLEAR_TOP for a click action.
    contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    contentIntent.putExtras(notificationParameters.bundleWithNotificationParametersRemoved());
    // A random request code gives each notification its own PendingIntent, so it keeps its own
    // extras and FLAG_ONE_SHOT spends only its own tap. From Android 12 (S) a PendingIntent must
    // declare its mutability, or creating it throws.
    int flags = PendingIntent.FLAG_ONE_SHOT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    return PendingIntent.getActivity(
        applicationContext, new Random().nextInt(), contentIntent, flags);
  }

  /**
   * A click_action becomes an intent action limited to this app's package. Without one, the
   * launcher intent is used, which the PackageManager returns as null when the app has no launcher
   * Activity.
   */
  private static Intent createTargetIntent(
      String packageName, NotificationParams notificationParameters, PackageManager packageManager) {
    String clickAction = notificationParameters.getString("a3l.notification.click_action");
    if (!TextUtils.isEmpty(clickAction)) {
      Intent clickIntent = new Intent(clickAction);
      clickIntent.setPackage(packageName);
      clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return clickIntent;
    } else {
      return packageManager.getLaunchIntentForPackage(packageName);
    }
  }

  private static void setSound(
      Context applicationContext, Notification.Builder builder, NotificationParams notificationParameters) {
    // Below O only; from O on, the sound comes from the notification channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Uri soundURI = getSound(applicationContext.getPackageName(),
          notificationParameters.getString("a3l.notification.sound"), applicationContext.getResources());
      if (soundURI != null) {
        builder.setSound(soundURI);
      }
    }
  }

  private static Uri getSound(
      String packageName, String maybeSound, Resources resources) {
    if (TextUtils.isEmpty(maybeSound)) {
      return null;
    } else if (!"default".equals(maybeSound)
        && resources.getIdentifier(maybeSound, "raw", packageName) != 0) {
      return Uri.parse(
          "android.resource://" + packageName + "/raw/" + maybeSound);
    } else {
      return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
  }

  private static void setEventTime(
      Notification.Builder builder, NotificationParams notificationParameters) {
    Long timestamp = notificationParameters.getLong("a3l.notification.event_time");
    // A null value means the parameter is absent; the builder then keeps its own time and showWhen
    // setting.
    if (timestamp != null) {
      builder.setShowWhen(true);
      builder.setWhen(timestamp);
    }
  }

  private static void setDefaults(
      Notification.Builder builder, NotificationParams notificationParameters) {
    // A true default_sound sets DEFAULT_SOUND; false passes 0, so no default is applied. This runs
    // only below O.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setDefaults(notificationParameters.getBoolean("a3l.notification.default_sound")
          ? Notification.DEFAULT_SOUND : 0);
    }
  }

  private static void setColor(
      Notification.Builder builder, NotificationParams notificationParameters) {
    String color = notificationParameters.getString("a3l.notification.color");
    if (!TextUtils.isEmpty(color)) {
      try {
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name; for
        // example, "#FF0000" gives red. An unparseable string throws and leaves the color unset.
        builder.setColor(Color.parseColor(color));
      } catch (IllegalArgumentException e) {
        SentryLogcatAdapter.w(
            "ADM",
            "Invalid color " + color + ". Notification will use default color.");
      }
    }
  }

  private static void setSticky(
      Notification.Builder builder, NotificationParams notificationParameters) {
    // Inverted: sticky true gives autoCancel false, so the notification stays after a tap. Sticky
    // false lets a tap dismiss it.
    builder.setAutoCancel(!notificationParameters.getBoolean("a3l.notification.sticky"));
  }

  private static void setLocalOnly(
      Notification.Builder builder, NotificationParams notificationParameters) {
    builder.setLocalOnly(notificationParameters.getBoolean("a3l.notification.local_only"));
  }

  private static void setNotificationPriority(
      Notification.Builder builder, NotificationParams notificationParameters) {
    Integer priority = notificationParameters.getNotificationPriority();
    // Priority is applied only below O, where the channel's importance does not replace it, and
    // only when one was given.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && priority != null) {
      builder.setPriority(priority);
    }
  }

  private static void setVisibility(
      Notification.Builder builder, NotificationParams notificationParameters) {
    Integer visibility = notificationParameters.getVisibility();
    if (visibility != null) {
      builder.setVisibility(visibility);
    }
  }

  private static void setNotificationCount(
      Notification.Builder builder, NotificationParams notificationParameters) {
    Integer number = notificationParameters.getNotificationCount();
    if (number != null) {
      builder.setNumber(number);
    }
  }

  private static String getTag(NotificationParams notificationParameters) {
    String tag = notificationParameters.getString("a3l.notification.tag");
    if (!TextUtils.isEmpty(tag)) {
      return tag;
    }
    // Without a tag, the uptime in milliseconds makes tags distinct, for example
    // "ADM-Notification123456", so untagged messages do not replace each other unless two arrive
    // in the same millisecond.
    return "ADM-Notification" + SystemClock.uptimeMillis();
  }
}
