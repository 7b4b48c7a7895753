/*
 * One Robolectric test of NotificationPublisher. A broadcast carrying notification-* extras posts
 * a single notification on default_channel_id with the given when, using collapsed, expanded and
 * heads-up layouts whose title and message views show the extras. Tapping it opens SplashActivity
 * with notification-extra. A second broadcast checks that the first notification's PendingIntent
 * keeps its own extra.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cooking.bingo.ldkwh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

    @Test
    public void postsOnTheDefaultChannelWithTheAppViewsAndOpensSplashWithTheExtra() {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is created first, as app start does.
        nm.createNotificationChannel(new NotificationChannel(
                "default_channel_id", "Cooking Bingo", NotificationManager.IMPORTANCE_HIGH));

        ctx.sendBroadcast(new Intent(ctx, NotificationPublisher.class)
                .putExtra("notification-title", "Daily bonus")
                .putExtra("notification-msg", "Come back")
                .putExtra("notification-when", 1234L)
                .putExtra("notification-extra", "bonus=5"));
        // Runs the receiver queued by the broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("default_channel_id", n.getChannelId());
        assertEquals(1234L, n.when);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bonus=5", open.getStringExtra("notification-extra"));

        // A later notification leaves the first one's extra as it was.
        ctx.sendBroadcast(new Intent(ctx, NotificationPublisher.class).putExtra("notification-extra", "spin=1"));
        shadowOf(Looper.getMainLooper()).idle();
        // If the two notifications shared one PendingIntent, this would now read spin=1.
        assertEquals("bonus=5", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notification-extra"));

        assertEquals(R.layout.notify_layout_collapsed, n.contentView.getLayoutId());
        assertEquals(R.layout.notify_layout_expanded, n.bigContentView.getLayoutId());
        assertEquals(R.layout.notify_layout_headsup, n.headsUpContentView.getLayoutId());
        for (RemoteViews views : new RemoteViews[] {n.contentView, n.bigContentView, n.headsUpContentView}) {
            // apply inflates each RemoteViews into real views, so the filled-in text can be read
            // back.
            android.view.View v = views.apply(ctx, null);
            assertEquals("Daily bonus", ((TextView) v.findViewById(R.id.notify_title)).getText().toString());
            assertEquals("Come back", ((TextView) v.findViewById(R.id.notify_message)).getText().toString());
        }
    }
}
