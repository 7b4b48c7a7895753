/*
 * Robolectric tests for ADM messages that carry a3l.notification.* extras while the app is
 * reported as not in the foreground, so A3L posts a notification instead of relaying the message.
 * setUp makes the activity manager list this process as cached and starts a MockWebServer that
 * serves notification images. show() sends a RECEIVE broadcast under a tag, idles the main looper
 * and returns the notification posted under that tag with id 0. png() builds real PNG bytes with
 * native graphics, so image decoding and size limits are exercised for real.
 */
package com.amazon.A3L.messaging.ADM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;

import org.cocos2dx.javascript.SplashActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** An ADM message with a notification, while the app is not in the foreground, is shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdmNotificationTest {
    /**
     * Application context used by show() and the assertions.
     */
    private Application ctx;
    /**
     * Manager whose shadow records each posted notification by tag and id.
     */
    private NotificationManager manager;
    /**
     * Serves queued responses in order, one per image fetch.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        ctx = RuntimeEnvironment.getApplication();
        manager = ctx.getSystemService(NotificationManager.class);
        // Robolectric reports the app as in the foreground unless told otherwise.
        RunningAppProcessInfo app = new RunningAppProcessInfo();
        app.pid = Process.myPid();
        // IMPORTANCE_CACHED reports this process as not in the foreground.
        app.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(ctx.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(app));
        // Started in setUp so server.url() can build image URLs for each test.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Frees the port after each test.
        server.shutdown();
    }

    @Test
    public void shownWithThePayloadsSettingsAndImage() throws Exception {
        // The channel exists beforehand, so channel_id "news" is used as given rather than
        // replaced by the fallback.
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_HIGH));
        // The only queued response, consumed by the fetch of the image URL below.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png(0))));
        Notification n = show("soup", "a3l.notification.title", "Soup", "a3l.notification.body", "is ready",
                "a3l.notification.channel_id", "news", "a3l.notification.color", "#FF0000",
                "a3l.notification.event_time", "1700000000000", "a3l.notification.notification_count", "3",
                "a3l.notification.visibility", "1", "level", "7",
                "a3l.notification.image", server.url("/soup.png").toString());

        assertEquals("Soup", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("news", n.getChannelId());
        // "#FF0000" is parsed into Color.RED.
        assertEquals(Color.RED, n.color);
        // The event_time string in milliseconds becomes the notification's when.
        assertEquals(1700000000000L, n.when);
        assertEquals(3, n.number);
        // Visibility "1" maps to VISIBILITY_PUBLIC.
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        // Tapping opens SplashActivity carrying the non-a3l data extras, such as level.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7", open.getStringExtra("level"));
        Bitmap icon = n.getLargeIcon().getBitmap();
        // The large icon is the downloaded 8x4 image, decoded.
        assertEquals(Arrays.asList(8, 4), Arrays.asList(icon.getWidth(), icon.getHeight()));
        // Shown instead of relayed to the app.
        assertTrue(shadowOf(ctx).getBroadcastIntents().stream()
                .noneMatch(i -> "com.amazon.A3L.messaging.intent.MESSAGE".equals(i.getAction())));
    }

    @Test
    public void fallbackChannelLocalizedTitleAndBadColour() throws Exception {
        // The title comes from the notification_title_format resource, formatted with the JSON
        // array of arguments, which yields "Soup is ready". The channel was never created and the
        // colour does not parse.
        Notification n = show("loc", "a3l.notification.title_loc_key", "notification_title_format",
                "a3l.notification.title_loc_args", "[\"Soup\"]", "a3l.notification.body", "Come and eat",
                "a3l.notification.channel_id", "not_created", "a3l.notification.color", "soup-green");

        assertEquals("Soup is ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("adm_fallback_notification_channel", n.getChannelId());
        // A3L creates the fallback channel itself when it uses it.
        assertNotNull(manager.getNotificationChannel("adm_fallback_notification_channel"));
        assertEquals(Notification.COLOR_DEFAULT, n.color);
    }

    @Test
    public void imageOverOneMegabyteOrNotAnImageIsLeftOut() throws Exception {
        // A real PNG, padded to one byte over the limit, that Content-Length announces.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png(1024 * 1024 + 1))));
        // A body that cannot be decoded as an image.
        server.enqueue(new MockResponse().setBody("<html>not an image</html>"));
        // The same, sent in chunks with no size announced.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(png(1024 * 1024 + 1)), 65536));

        // The three queued responses are consumed in this order. Each notification is still shown
        // with its title, but without a large icon.
        for (String tag : new String[] {"big", "text", "chunked"}) {
            Notification n = show(tag, "a3l.notification.title", tag,
                    "a3l.notification.image", server.url("/" + tag).toString());
            assertEquals(tag, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertNull(n.getLargeIcon());
        }
    }

    @Test
    public void eachNotificationOpensTheAppWithItsOwnExtras() throws Exception {
        // Distinct tags give distinct PendingIntents, so each keeps its own level extra instead of
        // one overwriting the other.
        Notification first = show("first", "a3l.notification.title", "First", "level", "1");
        Notification second = show("second", "a3l.notification.title", "Second", "level", "2");
        assertEquals("1", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("level"));
        assertEquals("2", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("level"));
    }

    /** Sends the payload as ADM does, with the given tag, and returns what was posted. */
    private Notification show(String tag, String... extras) {
        // Extras are given as key/value pairs in order; an odd count would throw
        // ArrayIndexOutOfBoundsException.
        Intent intent = new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .addCategory(ctx.getPackageName()).putExtra("a3l.notification.tag", tag);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ctx.sendBroadcast(intent);
        // Runs the receiver's queued work before the manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A3L posts under the payload's tag with id 0.
        Notification n = shadowOf(manager).getNotification(tag, 0);
        assertNotNull("not shown: " + tag, n);
        return n;
    }

    /** An 8x4 PNG made here, zero-padded to at least the given length. */
    private static byte[] png(int length) {
        // PNG ignores the quality of 100. copyOf pads with zero bytes and never truncates, because
        // of max. For example, png(0) is the bare PNG, and png(1048577) is padded to one byte over
        // 1 MiB.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Arrays.copyOf(out.toByteArray(), Math.max(out.size(), length));
    }
}
