/*
 * Robolectric tests that run A3L end to end on FCM. They cover choosing the platform at app start,
 * getting the token both by callback and by Task, topic calls, and a Firebase token or message
 * passing through A3LMessagingFCMPlatformListener to GameMessagingService. Results are read back
 * from the game log files that GameMessagingService writes.
 */
package com.amazon.A3L.messaging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.A3L.messaging.FCM.messaging.A3LMessagingFCMPlatformListener;
import com.amazon.A3L.messaging.registration.InitCallbackResponse;
import com.amazon.A3L.messaging.util.A3LMessagingInitProvider;
import com.amazon.A3L.messaging.util.A3LMessagingServiceHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.cocos2dx.javascript.LogManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** A3L jobs on FCM, the platform Robolectric's non-Amazon device gets. */
@RunWith(RobolectricTestRunner.class)
public class A3LMessagingFcmTest {

    private Application ctx;
    private String fcmToken;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The game log has to be started before any message arrives, because GameMessagingService
        // writes to it and gameLog reads its files.
        LogManager.getInstance().start(ctx, "install", "launch");
        // A3L is initialised before each test; the callback is null because setUp does not wait
        // for registration.
        A3LMessaging.init(ctx, null);
        // getResult throws unless the task has already completed, so this relies on the test's
        // Firebase returning a finished token task; every token test compares against this value.
        fcmToken = FirebaseMessaging.getInstance().getToken().getResult();
    }

    private static void idle() {
        // Runs the work posted to the main looper, where Robolectric holds Task listeners and
        // broadcast delivery until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 5 s) for the registration thread's callback on the main looper. */
    private static InitCallbackResponse await(AtomicReference<InitCallbackResponse> ref) throws Exception {
        // 100 rounds of 50 ms give the 5 s limit; idling in each round lets a callback posted from
        // the registration thread run.
        for (int i = 0; i < 100 && ref.get() == null; i++) {
            idle();
            Thread.sleep(50);
        }
        // When time runs out, the test fails with "no callback" instead of getting null back.
        assertNotNull("no callback", ref.get());
        return ref.get();
    }

    private static String result(Task<String> task) {
        idle();
        // Checked after idling, so a task completed by a posted listener counts, while one still
        // pending fails here.
        assertTrue(task.isSuccessful());
        return task.getResult();
    }

    private String gameLog() throws Exception {
        idle();
        // flushLog is called before the files are read, so the checks can see entries logged just
        // before.
        LogManager.getInstance().flushLog();
        StringBuilder log = new StringBuilder();
        // Every file under GameLogs is joined in the order listFiles returns; the checks only look
        // for substrings, so the order does not matter.
        for (File f : new File(ctx.getFilesDir(), "GameLogs").listFiles()) {
            log.append(new String(Files.readAllBytes(f.toPath())));
        }
        return log.toString();
    }

    @Test
    public void initAtAppStartChoosesFcmAndInitGivesFcmToken() throws Exception {
        // Clearing the cached package and class names forces the init provider to read them again
        // from the manifest meta-data.
        A3LMessagingServiceHelper.setAppPackageName(null);
        A3LMessagingServiceHelper.setA3LMessagingServiceClassName(null);
        // Setting up the provider runs its onCreate as it would run at app start, which fills in
        // the class name checked next.
        Robolectric.setupContentProvider(A3LMessagingInitProvider.class);
        assertEquals("org.cocos2dx.javascript.GameMessagingService",
                A3LMessagingServiceHelper.getA3LMessagingServiceClassName());
        assertEquals("FCM_PLATFORM", A3LMessaging.getCurrentPlatform(ctx));

        AtomicReference<InitCallbackResponse> ref = new AtomicReference<>();
        A3LMessaging.init(ctx, ref::set);
        InitCallbackResponse response = await(ref);
        assertEquals("SUCCESS", response.getStatus());
        assertEquals(fcmToken, response.getRegistrationId());
    }

    @Test
    public void currentPlatformIsFoundWithoutInit() throws Exception {
        // Reflection clears the cached platform, so getCurrentPlatform must detect FCM again
        // instead of returning a stored value.
        Field platform = A3LMessaging.class.getDeclaredField("currentPlatform");
        platform.setAccessible(true);
        platform.set(null, null);
        assertEquals("FCM_PLATFORM", A3LMessaging.getCurrentPlatform(ctx));
    }

    @Test
    public void tokenByCallbackAndByTaskIsFcmToken() throws Exception {
        AtomicReference<InitCallbackResponse> ref = new AtomicReference<>();
        A3LMessaging.getToken(ctx, ref::set);
        assertEquals("SUCCESS", await(ref).getStatus());
        assertEquals(fcmToken, ref.get().getRegistrationId());
        // The no-argument getToken returns a Task; result idles the looper before reading it.
        assertEquals(fcmToken, result(A3LMessaging.getToken()));
    }

    @Test
    public void topicsOnFcm() {
        // getFCMInstance returns Firebase's own singleton, not a wrapper around it.
        assertSame(FirebaseMessaging.getInstance(), new A3LMessaging().getFCMInstance());
        assertTrue(A3LMessaging.subscribeToTopic("daily-bonus").isSuccessful());
        assertTrue(A3LMessaging.unsubscribeFromTopic("daily-bonus").isSuccessful());
        // A name with a space and "!" fails Firebase's topic-name check, and the failure comes
        // back as a failed task holding IllegalArgumentException rather than as a thrown
        // exception.
        Task<Void> refused = A3LMessaging.subscribeToTopic("daily bonus!");
        assertFalse(refused.isSuccessful());
        assertTrue(refused.getException() instanceof IllegalArgumentException);
    }

    @Test
    public void newFcmTokenReachesGameMessagingService() throws Exception {
        // setupService creates the listener the way Android would, so onNewToken runs without any
        // Firebase connection.
        Robolectric.setupService(A3LMessagingFCMPlatformListener.class).onNewToken("fcm-token-42");
        assertTrue(gameLog().contains("A3L token: fcm-token-42"));
    }

    @Test
    public void fcmMessageReachesGameMessagingService() throws Exception {
        // Firebase reads the gcm.notification.* and google.* keys as notification and metadata,
        // and "from" as the sender, so only "level" is left as data; that is why the log shows
        // {level=7}.
        Bundle b = new Bundle();
        b.putString("level", "7");
        b.putString("gcm.notification.title", "Bingo");
        b.putString("gcm.notification.body", "Cook now");
        b.putString("from", "/topics/daily");
        b.putString("google.message_id", "m-1");
        b.putString("google.priority", "high");
        b.putString("google.sent_time", "1700000000000");
        b.putString("google.ttl", "3600");
        Robolectric.setupService(A3LMessagingFCMPlatformListener.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(b));
        assertTrue(gameLog().contains("A3L message: {level=7}, title: Bingo, body: Cook now"));

        // get(0) takes the first broadcast recorded, which here is the one the listener sent to
        // the class named in the meta-data.
        Intent sent = shadowOf(ctx).getBroadcastIntents().get(0);
        assertEquals("org.cocos2dx.javascript.GameMessagingService", sent.getComponent().getClassName());
        // The broadcast Intent is turned back into an A3L RemoteMessage to check that every field
        // survives the trip.
        RemoteMessage m = RemoteMessage.createRemoteMessage(sent);
        assertEquals("FCM_REMOTE_MESSAGE", m.getRemoteMessageType());
        assertEquals(Collections.singletonMap("level", "7"), m.getData());
        assertEquals("Bingo", m.getNotification().getTitle());
        assertEquals("Cook now", m.getNotification().getBody());
        assertEquals("/topics/daily", m.getFrom());
        assertEquals("m-1", m.getMessageId());
        assertEquals(com.google.firebase.messaging.RemoteMessage.PRIORITY_HIGH, m.getPriority());
        // The metadata arrives as strings and comes back typed: "1700000000000" becomes
        // 1700000000000L, "3600" becomes 3600, and "high" becomes PRIORITY_HIGH.
        assertEquals(1700000000000L, m.getSentTime());
        assertEquals(3600, m.getTtl());
    }
}
