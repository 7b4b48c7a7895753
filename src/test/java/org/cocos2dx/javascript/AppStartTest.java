/*
 * A single Robolectric test that starts the app in Android's launch order (init provider, then
 * SplashActivity through setup) and idles the main looper. It then checks that the default
 * notification channel exists, that the platform is FCM_PLATFORM under Robolectric's default
 * manufacturer, and that the game log holds its start line, and prints all three to standard
 * output.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.amazon.A3L.messaging.A3LMessaging;
import com.amazon.A3L.messaging.util.A3LMessagingInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app as Android does: the application, A3LMessagingInitProvider, then the launcher
 * SplashActivity. The README's start command runs this and shows what it printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheGame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Providers are created before activities, so A3L is initialised before SplashActivity
        // starts.
        Robolectric.setupContentProvider(A3LMessagingInitProvider.class);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the work SplashActivity posted while starting.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("default_channel_id"));
        // No manufacturer is set here, so A3L chooses FCM rather than ADM.
        assertEquals("FCM_PLATFORM", A3LMessaging.getCurrentPlatform(context));

        // Flushes buffered lines before reading; logs[0] needs GameLogs to exist and hold a file.
        LogManager.getInstance().flushLog();
        File[] logs = new File(context.getFilesDir(), "GameLogs").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("Game started, installId: "));

        // Printed so the run's output shows the results.
        System.out.println("A3L platform: " + A3LMessaging.getCurrentPlatform(context));
        System.out.println("notification channel: " + manager.getNotificationChannel("default_channel_id").getId());
        System.out.println("game log " + logs[0] + ":\n" + log);
    }
}
