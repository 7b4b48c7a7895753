/*
 * Shows an ADM notification built from a message Bundle. handleNotification starts the optional
 * image download on a one-thread executor. It then builds the notification on the calling thread
 * while the download runs, waits up to 5 seconds for the image, and posts the result through
 * NotificationManager. Failed or late downloads are logged and the notification is shown without
 * the image. The executor is shut down in a finally block. isAppInForeground is a separate check
 * that treats a locked device as not in the foreground.
 */
package com.amazon.A3L.messaging.ADM.notification;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DisplayNotification {

  /**
   * Holds the builder still open for changes, so the image can be added after the other fields,
   * together with the tag and id later passed to notify.
   */
  public static class DisplayNotificationInfo {
    public final Notification.Builder mNotificationBuilder;
    public final String mTag;
    public final int mId;

    DisplayNotificationInfo(Notification.Builder notificationBuilder, String tag, int id) {
      mNotificationBuilder = notificationBuilder;
      mTag = tag;
      mId = id;
    }
  }

  /**
   * A locked device counts as background. Otherwise the answer depends on the importance of this
   * process alone.
   */
  public static boolean isAppInForeground(Context applicationContext) {
    KeyguardManager keyguardManager = (KeyguardManager) applicationContext.getSystemService(
        Context.KEYGUARD_SERVICE);
    if (keyguardManager != null && keyguardManager.isDeviceLocked()) {
      return false;
    }

    ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(appProcessInfo);
    return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
  }

  public static void handleNotification(Bundle notificationParameters, Context applicationContext) {
    final NotificationParams notification = new NotificationParams(notificationParameters);
    // A new executor for each notification. Shutting it down in finally stops it accepting work
    // but does not stop a running download; only the cancel calls below do that.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      // The download starts before the builder is filled so the two overlap.
      Future<Bitmap> bitmapFuture = startImageDownloadInBackground(notification, executor);
      DisplayNotificationInfo notificationInfo = CommonNotificationBuilder.createNotificationInfo(
          applicationContext,
          notification);
      waitForImageDownloadAndApply(bitmapFuture, notificationInfo.mNotificationBuilder);

      showNotification(notificationInfo, applicationContext);
    } finally {
      executor.shutdown();
    }
  }

  private static Future<Bitmap> startImageDownloadInBackground(
      NotificationParams notificationParameters, ExecutorService executor) {
    ImageDownload download = ImageDownload.create(
        notificationParameters.getString("a3l.notification.image"));
    // No URL, or a malformed one, gives a null future, and the display path then skips the wait.
    if (download == null) {
      return null;
    }
    return executor.submit(download);
  }

  private static void waitForImageDownloadAndApply(Future<Bitmap> bitmapFuture, Notification.Builder notificationBuilder) {
    if (bitmapFuture == null) {
      return;
    }

    try {
      // Waits 5 seconds at most. A download failure arrives as ExecutionException, with the
      // underlying cause logged.
      Bitmap bitmap = bitmapFuture.get(5, TimeUnit.SECONDS);
      if (bitmap != null) {
        notificationBuilder.setLargeIcon(bitmap);
        // Replaces the BigTextStyle set from the body. The null large icon hides the icon in the
        // expanded view so the picture is not shown twice.
        notificationBuilder.setStyle(new Notification.BigPictureStyle()
            .bigPicture(bitmap)
            .bigLargeIcon((Bitmap) null));
      }
    } catch (ExecutionException e) {
      SentryLogcatAdapter.w("ADM", "Failed to download image: " + e.getCause());
    } catch (InterruptedException e) {
      SentryLogcatAdapter.w(
          "ADM", "Interrupted while downloading image, showing notification without it");
      bitmapFuture.cancel(true);
      // Restores the interrupt flag that catching the exception cleared, so callers up the stack
      // can still see it.
      Thread.currentThread().interrupt();
    } catch (TimeoutException e) {
      SentryLogcatAdapter.w(
          "ADM", "Failed to download image in time, showing notification without it");
      bitmapFuture.cancel(true);
    }
  }

  private static void showNotification(DisplayNotificationInfo notificationInfo, Context applicationContext) {
    final NotificationManager notificationManager =
        (NotificationManager) applicationContext.getSystemService(
            Context.NOTIFICATION_SERVICE);
    // Without a NotificationManager nothing is posted, and no error is raised.
    if (notificationManager != null) {
      notificationManager.notify(notificationInfo.mTag,
          notificationInfo.mId,
          notificationInfo.mNotificationBuilder.build());
    }
  }

}
