/*
 * Turns a received broadcast into a high-priority notification, built from the title, message,
 * time and extra string carried by the broadcast intent. It shows custom collapsed, expanded and
 * heads-up layouts. Tapping the notification opens SplashActivity and forwards the extra string.
 * The public static keys are the shared names that a sender must use when it puts these extras
 * into the broadcast. Each notification is posted under a random id, so a later broadcast normally
 * adds another notification instead of replacing the earlier one.
 */
package org.cocos2dx.javascript;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.cooking.bingo.ldkwh.R;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Random;

public class NotificationPublisher extends BroadcastReceiver
{
    /**
     * These keys are not final, so reassigning one changes the key for every sender and reader at
     * once. NOTIFICATION_EXTRA is used both to read the incoming intent and to write the intent
     * handed to the activity.
     */
    public static String NOTIFICATION_TITLE = "notification-title";
    public static String NOTIFICATION_MSG = "notification-msg";
    public static String NOTIFICATION_WHEN = "notification-when";
    public static String NOTIFICATION_EXTRA = "notification-extra";
    private static final String TAG = "NotificationPublisher";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        showNotification(context, intent);
    }

    private void showNotification(Context context, Intent intent)
    {
        // A missing title, message or extra comes back as null, and a missing time comes back as
        // 0, which goes unchanged into setWhen.
        String title = intent.getStringExtra(NOTIFICATION_TITLE);
        String message = intent.getStringExtra(NOTIFICATION_MSG);
        long when = intent.getLongExtra(NOTIFICATION_WHEN, 0);
        String extra = intent.getStringExtra(NOTIFICATION_EXTRA);

        Intent mainIntent = new Intent(context, SplashActivity.class); // 点击通知后打开的主 Activity
        // Together with SINGLE_TOP, this means an existing SplashActivity at the top of the task
        // is reused and receives the intent through onNewIntent. Any activities above it are
        // cleared, and no new instance is stacked.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.putExtra(NOTIFICATION_EXTRA, extra); // 传递额外参数

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12, a PendingIntent must declare whether it is mutable. The immutable flag
        // is added only there, so older versions keep plain FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag|=PendingIntent.FLAG_IMMUTABLE;
        }

        // A random request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT doesn't overwrite an earlier notification's extra.
        PendingIntent contentIntent = PendingIntent.getActivity(context, new Random().nextInt(), mainIntent, flag);

        // 构建自定义的 RemoteViews
        // 收起来的样式
        RemoteViews remoteViewsCollapsed = new RemoteViews(context.getPackageName(), R.layout.notify_layout_collapsed);
        remoteViewsCollapsed.setTextViewText(R.id.notify_title, title);
        remoteViewsCollapsed.setTextViewText(R.id.notify_message, message);

        // 拉开来的样式
        RemoteViews remoteViewsExpanded = new RemoteViews(context.getPackageName(), R.layout.notify_layout_expanded);
        remoteViewsExpanded.setTextViewText(R.id.notify_title, title);
        remoteViewsExpanded.setTextViewText(R.id.notify_message, message);

        // headsUp样式
        RemoteViews remoteViewsHeadsUp = new RemoteViews(context.getPackageName(), R.layout.notify_layout_headsup);
        remoteViewsHeadsUp.setTextViewText(R.id.notify_title, title);
        remoteViewsHeadsUp.setTextViewText(R.id.notify_message, message);

        // The notification appears on Android 8 and later only if a channel with this id has been
        // registered with NotificationManager.
        String CHANNEL_ID = "default_channel_id";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(message)
                .setCustomContentView(remoteViewsCollapsed) // 设置收起时的视图
                .setCustomBigContentView(remoteViewsExpanded) // 设置展开时的视图
                .setCustomHeadsUpContentView(remoteViewsHeadsUp) // 设置悬浮通知的视图
                .setContent(remoteViewsHeadsUp)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)//设置该通知优先级
                .setWhen(when)//控制通知时间的显示
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setNumber(1);//通知的条数

        // The decorated style is applied only on Android 12 and later, where it places the custom
        // layouts inside the system header and actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random int can repeat. If it matches a notification that is still showing, that
        // notification is replaced.
        int notify_id = new Random().nextInt();
        notificationManager.notify(notify_id, notification);
        // The id is logged at error level through the Sentry logcat adapter.
        SentryLogcatAdapter.e(TAG, "" + notify_id);
    }
}
