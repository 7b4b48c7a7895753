/*
 * Tests EventManager's upload queue against a local MockWebServer that answers every request with
 * the current value of code. start() optionally seeds events.json, starts a session and waits out
 * the ad id lookup. nextBatch() flushes until a gzip JSON request arrives and decodes it, and
 * sentUntil() gathers batches until a named event shows up. Covered are payload fields, the ad id
 * and limited tracking, keeping events on failure, login step numbering, a per-name rate limit,
 * the queue cap and dropping oversized events. tearDown drains event_manager_thread so pending
 * send callbacks finish before Robolectric clears the loopers.
 */
package org.cocos2dx.javascript;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** EventManager sessions against a MockWebServer on localhost, as SplashActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    /**
     * A singleton shared by all tests, so each start() begins a new session on the same instance.
     */
    private final EventManager em = EventManager.getInstance();
    private final MockWebServer server = new MockWebServer();
    /**
     * volatile because the dispatcher reads it on the server's thread while tests change it.
     */
    private volatile int code = 200;
    private Context ctx;

    @Before
    public void setUp() throws IOException {
        ctx = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Each request gets the current status code and an empty body.
                return new MockResponse().setResponseCode(code);
            }
        });
        server.start();
    }

    /** Robolectric clears all loopers' queues between tests: let each send's callback run first. */
    @After
    public void tearDown() throws Exception {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only EventManager's own thread is drained.
            if (!looper.getThread().getName().equals("event_manager_thread")) continue;
            for (int i = 0; i < 100; i++) {
                shadowOf(looper).idle();
                // Done once every "Send Start" has a matching success or error; otherwise up to
                // 100 rounds of 20 ms.
                if (logged("Send Start") == logged("Send Success") + logged("Send Error")) break;
                Thread.sleep(20);
            }
        }
        server.shutdown();
    }

    /**
     * Counts the EventManager-tagged log lines that begin with text.
     */
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("EventManager").stream()
                .filter(l -> l.msg.startsWith(text)).count();
    }

    /** startSession, after its ad id lookup; file, if not null, is the queue left in events.json. */
    private void start(String url, int batch, String file) throws Exception {
        // With null, whatever an earlier session saved in events.json is left for this session to
        // load.
        if (file != null) {
            try (OutputStream out = ctx.openFileOutput("events.json", 0)) {
                out.write(file.getBytes());
            }
        }
        // Arguments: URL, the batch count this helper is given, 1000.0, install id and launch id.
        em.startSession(ctx, url, batch, 1000.0, "inst-1", "launch-1");
        CountDownLatch lookedUp = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after the
        // lookup queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(lookedUp::countDown); // runs after AdIdAsyncTask's
        assertTrue(lookedUp.await(5, SECONDS));
        shadowOf(Looper.getMainLooper()).idle(); // its onPostExecute
    }

    private String url() {
        return server.url("/").toString();
    }

    /**
     * Returns an empty string when events.json does not exist.
     */
    private String saved() {
        try (InputStream in = ctx.openFileInput("events.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Flushes and waits 50 ms up to 100 times, then asserts the condition.
     */
    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            em.flush();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Flushes until a batch is posted, and returns its events. */
    private List<JsonObject> nextBatch() throws Exception {
        // Up to 100 rounds of flush plus a 50 ms wait. The body is a gzip-compressed JSON array of
        // event objects.
        for (int i = 0; i < 100; i++) {
            em.flush();
            RecordedRequest r = server.takeRequest(50, MILLISECONDS);
            if (r == null) continue;
            assertEquals("gzip", r.getHeader("Content-Encoding"));
            List<JsonObject> events = new ArrayList<>();
            Reader body = new InputStreamReader(new GZIPInputStream(r.getBody().inputStream()));
            for (JsonElement e : JsonParser.parseReader(body).getAsJsonArray()) {
                events.add(e.getAsJsonObject());
            }
            return events;
        }
        throw new AssertionError("nothing posted");
    }

    /** The events posted until one named last is. */
    private List<JsonObject> sentUntil(String last) throws Exception {
        List<JsonObject> sent = new ArrayList<>();
        // Gives up after 30 batches.
        for (int i = 0; i < 30; i++) {
            sent.addAll(nextBatch());
            if (!named(sent, last).isEmpty()) return sent;
        }
        throw new AssertionError("not posted: " + last);
    }

    private static List<JsonObject> named(List<JsonObject> events, String name) {
        List<JsonObject> found = new ArrayList<>();
        // Assumes every event carries a "name" field.
        for (JsonObject e : events) if (e.get("name").getAsString().equals(name)) found.add(e);
        return found;
    }

    private static List<String> steps(List<JsonObject> events) {
        List<String> steps = new ArrayList<>();
        for (JsonObject e : named(events, "login_step")) {
            // The step label sits in the event's p_login_step object.
            steps.add(e.getAsJsonObject("p_login_step").get("step").getAsString());
        }
        return steps;
    }

    @Test
    public void postsEventsAsGzipJsonAndRemovesThemOn2xx() throws Exception {
        // The ad id lookup in start() reads this value, and posted events carry it as ad_id.
        Settings.Secure.putString(ctx.getContentResolver(), "advertising_id", "ad-1");
        start(url(), 10, "[]");
        em.setUserInfo("u1", "p1", "s1");
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("level", 7);
        em.setCustomParams(custom);
        HashMap<String, Object> data = new HashMap<>();
        data.put("k", "v");
        em.logEvent("ev_send", data, false);

        // Parameters sit under p_<name>, custom params under custom, and the user id under uid.
        JsonObject e = named(sentUntil("ev_send"), "ev_send").get(0);
        assertEquals("v", e.getAsJsonObject("p_ev_send").get("k").getAsString());
        assertEquals(7, e.getAsJsonObject("custom").get("level").getAsInt());
        assertEquals("u1", e.get("uid").getAsString());
        assertEquals("inst-1", e.get("install_id").getAsString());
        assertEquals("ad-1", e.get("ad_id").getAsString());
        // After a 2xx the event is removed from events.json.
        waitFor(() -> !saved().contains("ev_send"));
    }

    @Test
    public void leavesOutTheAdIdOnceTheUserLimitsTracking() throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        Settings.Secure.putString(cr, "advertising_id", "ad-2");
        start(url(), 10, "[]");
        // Set only after the first launch, so ad_id disappears even though an id was known before.
        Settings.Secure.putInt(cr, "limit_ad_tracking", 1);
        start(url(), 10, "[]"); // the next launch
        em.logEvent("ev_limited", null, false);
        JsonObject e = named(sentUntil("ev_limited"), "ev_limited").get(0);
        assertFalse("ad_id " + e.get("ad_id"), e.has("ad_id"));
    }

    @Test
    public void keepsEventsOn500AndRefusedConnectionForTheNextSession() throws Exception {
        code = 500;
        start(url(), 10, "[]");
        em.logEvent("ev_keep", null, false);
        sentUntil("ev_keep");
        // Seeing ev_keep a second time shows it stayed queued after the 500.
        sentUntil("ev_keep"); // sent again: kept after the 500

        int closedPort;
        // Binds a free port and closes it again, so nothing listens there and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // null keeps events.json as the failed sends left it.
        start("http://localhost:" + closedPort + "/", 10, null);
        waitFor(() -> logged("Send Error: java.net.ConnectException") > 0);
        String left = saved();
        assertTrue(left.contains("ev_keep"));

        code = 200; // the next launch loads that file (renamed here to tell it from the queue)
        // After renaming, ev_loaded must arrive and ev_keep must not, which proves the reloaded
        // file was sent and nothing was duplicated.
        start(url(), 10, left.replace("ev_keep", "ev_loaded"));
        assertTrue(named(sentUntil("ev_loaded"), "ev_keep").isEmpty());

        // Events logged while a full batch is being sent are saved too.
        code = 500;
        // With a batch of 2, ev_c is logged while the first two are being sent.
        start(url(), 2, "[]");
        em.logEvent("ev_a", null, false);
        em.logEvent("ev_b", null, false);
        em.logEvent("ev_c", null, false);
        waitFor(() -> saved().contains("ev_c"));
    }

    @Test
    public void numbersLoginStepsOncePerSession() throws Exception {
        start(url(), 10, "[]");
        // Steps are numbered in order of first use with three zero-padded digits; a repeated name
        // is not logged again, and numbering restarts each session.
        em.logLoginStep("x", null);
        em.logLoginStep("y", new HashMap<>());
        em.logLoginStep("x", null);
        em.logEvent("ev_steps1", null, false);
        assertEquals(Arrays.asList("000_x", "001_y"), steps(sentUntil("ev_steps1")));

        start(url(), 10, "[]");
        em.logLoginStep("y", null);
        em.logEvent("ev_steps2", null, false);
        assertEquals(Arrays.asList("000_y"), steps(sentUntil("ev_steps2")));
    }

    @Test
    public void drops21stAndLaterEventsOfANameWithin5sButNotLoginSteps() throws Exception {
        start(url(), 10, "[]");
        // 25 of each: ev_rate is capped at 20 within 5 s, while the 25 distinct login steps are
        // all kept.
        for (int i = 0; i < 25; i++) {
            em.logEvent("ev_rate", null, false);
            em.logLoginStep("rate" + i, null);
        }
        em.logEvent("ev_rate_other", null, false);
        List<JsonObject> sent = sentUntil("ev_rate_other");
        assertEquals(20, named(sent, "ev_rate").size());
        assertEquals(25, named(sent, "login_step").size());
    }

    @Test
    public void queueHoldsAtMost100Events() throws Exception {
        code = 500;
        start(url(), 200, "[]");
        // i / 18 gives six names, ev_cap0 to ev_cap5, with 18 events each, so none reaches the
        // 20-per-name cap. Of the 108, only the first 100 are kept, so ev_cap5 keeps i = 90..99,
        // which is 10 events.
        for (int i = 0; i < 108; i++) em.logEvent("ev_cap" + i / 18, null, false);
        List<JsonObject> batch = nextBatch();
        // A batch count of 200 is never reached, so only a timer flush sends, and it may post part
        // of the queue first.
        if (batch.size() < 100) batch = nextBatch(); // the timer's first flush came early
        assertEquals(100, batch.size());
        assertEquals(10, named(batch, "ev_cap5").size());
    }

    @Test
    public void dropsAnEventOver2_5MBAndSendsTheNextOnes() throws Exception {
        start(url(), 10, "[]");
        HashMap<String, Object> big = new HashMap<>();
        // 2,700,000 characters exceed the 2.5 MB limit.
        big.put("blob", "x".repeat(2_700_000));
        em.logEvent("ev_big", big, false);
        em.logEvent("ev_after_big", null, false);
        assertTrue(named(sentUntil("ev_after_big"), "ev_big").isEmpty());
        assertFalse(saved().contains("ev_big"));
    }
}
