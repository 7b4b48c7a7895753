/*
 * Robolectric tests that drive A3LMessaging on a device whose manufacturer makes it choose ADM.
 * They cover the platform choice at app start, registration and relaying the token, topic calls, a
 * registration error, and relaying incoming messages to the app. Before each test, setUp clears
 * static state by reflection and restarts LogManager, so every test begins unregistered with a
 * fresh log. Tests then poll with await, which idles the main looper, until a callback has filled
 * answer or a Task is complete. log() reads the game log to check what A3L wrote, and relayed()
 * finds the MESSAGE broadcast among the recorded broadcasts.
 */
package com.amazon.A3L.messaging.ADM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.amazon.A3L.messaging.A3LMessaging;
import com.amazon.A3L.messaging.RemoteMessage;
import com.amazon.A3L.messaging.exception.RegistrationException;
import com.amazon.A3L.messaging.registration.InitCallbackResponse;
import com.amazon.A3L.messaging.util.A3LMessagingInitProvider;
import com.amazon.device.messaging.ADM;
import com.google.android.gms.tasks.Task;

import org.cocos2dx.javascript.LogManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The A3L jobs on an Amazon device, where A3L runs on ADM. */
@RunWith(RobolectricTestRunner.class)
public class AdmMessagingTest {
    /**
     * Application context used by every helper; reassigned in each setUp.
     */
    private Application ctx;
    /**
     * Receives the InitCallbackResponse from init or getToken callbacks. Tests poll it for
     * non-null, and it starts empty because JUnit builds a new instance for each test.
     */
    private final AtomicReference<InitCallbackResponse> answer = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // Set before any A3LMessaging call, because the platform is chosen from the manufacturer
        // (ADM_PLATFORM is asserted in the first test).
        ShadowBuild.setManufacturer("Amazon");
        ctx = RuntimeEnvironment.getApplication();
        // A fresh process: no ADM, platform or context kept from an earlier test.
        setStatic(ADMMessagingHelper.class, "admInstance");
        setStatic(A3LMessaging.class, "currentPlatform");
        setStatic(A3LMessaging.class, "appContext");
        LogManager.getInstance().flushLog(); // lines of an earlier test go to its own log
        // Opens a log for this test, so log() finds this test's lines.
        LogManager.getInstance().start(ctx, "install", "launch");
    }

    @Test
    public void appStartChoosesAdmRegistersAndRelaysTheToken() throws Exception {
        // Runs A3L's start-up the way process start would, before any explicit init call.
        Robolectric.setupContentProvider(A3LMessagingInitProvider.class);
        assertEquals("ADM_PLATFORM", A3LMessaging.getCurrentPlatform(ctx));
        ADM adm = new A3LMessaging().getADMInstance(ctx);
        // Registration finishes asynchronously, so this waits for an id and for the log to hold
        // that exact id followed by a newline, which rules out a partial or different id.
        await(() -> adm.getRegistrationId() != null && log().contains("A3L token: " + adm.getRegistrationId() + "\n"));
        String id = adm.getRegistrationId();

        // Registered already: the answer comes without waiting for ADM (no looper idling).
        CountDownLatch done = new CountDownLatch(1);
        // A latch is used instead of await so the main looper is never idled; success here shows
        // the answer was delivered without queued work.
        A3LMessaging.init(ctx, r -> { answer.set(r); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("SUCCESS", answer.get().getStatus());
        assertEquals(id, answer.get().getRegistrationId());
    }

    @Test
    public void tokensAreAdmsRegistrationId() throws Exception {
        // Callback form of getToken; the answer may arrive through the looper, hence the poll.
        A3LMessaging.getToken(ctx, answer::set);
        await(() -> answer.get() != null);
        assertEquals("SUCCESS", answer.get().getStatus());
        String id = answer.get().getRegistrationId();
        assertNotNull(id);
        // The token A3L reports is ADM's own registration id.
        assertEquals(new A3LMessaging().getADMInstance(ctx).getRegistrationId(), id);

        // init accepts a null callback; after it, the Task form of getToken yields the same id.
        A3LMessaging.init(ctx, null);
        assertEquals(id, complete(A3LMessaging.getToken()).getResult());
    }

    @Test
    public void topicsAfterRegistrationAndAdmsTopicError() throws Exception {
        // Topic calls are made only once init has reported SUCCESS.
        A3LMessaging.init(ctx, answer::set);
        await(() -> answer.get() != null);
        assertEquals("SUCCESS", answer.get().getStatus());

        assertTrue(complete(A3LMessaging.subscribeToTopic("offers")).isSuccessful());
        assertTrue(complete(A3LMessaging.unsubscribeFromTopic("offers")).isSuccessful());
        // An empty topic name completes the Task unsuccessfully, with INVALID_TOPIC in the
        // exception message.
        Task<Void> empty = complete(A3LMessaging.subscribeToTopic(""));
        assertFalse(empty.isSuccessful());
        assertTrue(empty.getException().getMessage().contains("INVALID_TOPIC"));
    }

    @Test
    public void admsRegistrationErrorFailsInitAndGetToken() throws Exception {
        // ADM's error answer, there when A3L's EventReceiver registers (the ADM stand-in itself
        // never answers a registration with an error).
        ctx.sendStickyBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .addCategory(ctx.getPackageName()).putExtra("error", "INVALID_SENDER")
                .putExtra("error_description", "bad sender"));
        // The sticky error broadcast was sent before this call, so A3L's receiver gets it as soon
        // as it registers.
        A3LMessaging.init(ctx, answer::set);
        await(() -> answer.get() != null);
        // The error extra becomes both the response message and the RegistrationException message,
        // and no id is reported.
        assertEquals("FAIL", answer.get().getStatus());
        assertEquals("INVALID_SENDER", answer.get().getResponseMessage());
        assertTrue(answer.get().getException() instanceof RegistrationException);
        assertEquals("INVALID_SENDER", answer.get().getException().getMessage());
        assertNull(answer.get().getRegistrationId());

        // The stand-in kept an id anyway; a device still unregistered has none.
        ctx.getSharedPreferences("com.amazon.device.messaging", 0).edit().clear().commit();
        // With no stored id, getToken fails with the remembered registration error.
        Task<String> token = complete(A3LMessaging.getToken());
        assertTrue(token.getException() instanceof RegistrationException);
        assertEquals("INVALID_SENDER", token.getException().getMessage());
    }

    @Test
    public void admMessagesReachTheApp() throws Exception {
        // Plain data extras mixed with a3l.-prefixed ones; A3L strips the prefixed keys before
        // handing the data to the app.
        ctx.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .addCategory(ctx.getPackageName()).putExtra("level", "7").putExtra("reward", "coins")
                .putExtra("a3l.campaign", "spring").putExtra("a3l.priority", "high"));
        RemoteMessage message = relayed();
        Map<String, String> data = message.getData();
        assertEquals("7", data.get("level"));
        assertEquals("coins", data.get("reward"));
        assertTrue(data.keySet().stream().noneMatch(k -> k.startsWith("a3l.")));
        assertNull(message.getNotification());
        // Fields that ADM's intent does not carry come out null, and the numeric ones come out 0.
        assertEquals(Collections.nCopies(6, null), Arrays.asList(message.getCollapseKey(), message.getFrom(),
                message.getMessageId(), message.getMessageType(), message.getSenderId(), message.getTo()));
        assertEquals(Arrays.asList(0, 0, 0, 0L), Arrays.asList(message.getOriginalPriority(),
                message.getPriority(), message.getTtl(), message.getSentTime()));
        // (?s) lets .* cross newlines, so the pattern can match anywhere in the multi-line log.
        assertTrue(log().matches("(?s).*A3L message: \\{.*level=7.*"));

        // With a notification, while the app is in the foreground (Robolectric's default):
        // relayed to the app, not shown.
        shadowOf(ctx).clearBroadcastIntents();
        // The broadcasts were cleared just before, so relayed() picks up this message and not the
        // first.
        ctx.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .addCategory(ctx.getPackageName()).putExtra("a3l.notification.title", "Soup")
                .putExtra("a3l.notification.body", "is ready")
                .putExtra("a3l.notification.title_loc_key", "notification_title_format"));
        message = relayed();
        assertEquals("Soup", message.getNotification().getTitle());
        assertEquals("is ready", message.getNotification().getBody());
        assertEquals("notification_title_format", message.getNotification().getTitleLocKey());
        assertTrue(log().contains(", title: Soup, body: is ready"));
        // In the foreground, nothing is posted to NotificationManager.
        assertEquals(0, shadowOf(ctx.getSystemService(NotificationManager.class)).size());
    }

    /** The message A3L relayed to GameMessagingService, as the app's RemoteMessage. */
    private RemoteMessage relayed() throws Exception {
        // forEach keeps the last matching intent. The loop polls until one exists, then checks
        // that it targets GameMessagingService.
        AtomicReference<Intent> sent = new AtomicReference<>();
        await(() -> {
            shadowOf(ctx).getBroadcastIntents().stream()
                    .filter(i -> "com.amazon.A3L.messaging.intent.MESSAGE".equals(i.getAction()))
                    .forEach(sent::set);
            return sent.get() != null;
        });
        assertEquals("org.cocos2dx.javascript.GameMessagingService", sent.get().getComponent().getClassName());
        return RemoteMessage.createRemoteMessage(sent.get());
    }

    /**
     * Waits until the Task has finished, failing after the await timeout, and returns it for
     * inspection.
     */
    private static <T> Task<T> complete(Task<T> task) throws Exception {
        await(task::isComplete);
        return task;
    }

    /**
     * Polls for up to 5000 ms. Each round runs the main looper's queued work and then sleeps 10
     * ms, so both main-thread callbacks and other threads make progress. Fails with "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Flushes first so buffered lines reach disk, then reads the first file in GameLogs; returns
     * an empty string if the folder is empty. Any exception, including a missing folder where
     * listFiles gives null, becomes an AssertionError.
     */
    private String log() {
        LogManager.getInstance().flushLog();
        try {
            File[] logs = new File(ctx.getFilesDir(), "GameLogs").listFiles();
            return logs.length == 0 ? "" : new String(Files.readAllBytes(logs[0].toPath()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets a private static field to null by reflection; throws NoSuchFieldException if the name
     * does not exist.
     */
    private static void setStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
