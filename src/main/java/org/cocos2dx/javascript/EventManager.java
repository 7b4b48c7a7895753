/*
 * Collects analytics events in memory, mirrors them to a private JSON file, and posts them in
 * gzip-compressed batches to a configured URL. Each change to the event list and the sending flag
 * runs on one HandlerThread. flush, logEvent and setCustomParams, the periodic Timer and the HTTP
 * callbacks all post work to it, so those steps happen one at a time in posting order.
 * startSession must run first: it sets the context, URL and batch size, loads saved events,
 * gathers device data, starts the timer and fetches the ad id. Each event bundles its payload with
 * the user, install, launch and ad ids known when it is created.
 */
package org.cocos2dx.javascript;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EventManager {
    private static final String TAG = "EventManager";

    private static EventManager instance;

    private String url = "http://localhost:3000";
    /**
     * A send is triggered when this many events are queued. It is also the largest batch
     * sendEvents tries to post.
     */
    private int batchCount = 10;
    /**
     * Seconds between timed flushes; startTimer turns 10.0 into a 10000 ms period.
     */
    private double timerInterval = 10.0;
    /**
     * Counter that prefixes login steps. startSession resets it to 0, and it advances once per
     * newly recorded step.
     */
    private int loginStepId = 0;
    /// 事件列表
    private ArrayList<HashMap<String, Object>> eventArray = new ArrayList<>();
    /**
     * Set while a request is in flight. sendEvents returns early while it is set, so at most one
     * batch is posted at a time.
     */
    private boolean isSending = false;
    /// 自定义属性
    private final HashMap<String, Object> customParams = new HashMap<>();
    /// 设备信息
    private final HashMap<String, Object> deviceInfo = new HashMap<>();
    /// 已完成的登录步骤
    private final HashMap<String, Object> loginPassStep = new HashMap<>();
    /// 用户唯一id
    private String uid = null;
    private String pid = null;
    private String sid = null;
    /// 安装id
    private String installId = null;
    /// 启动id
    private String launchId = null;
    /// 广告id
    private String adId = null;
    /// 上下文
    private Context context;
    /// 定时器
    private Timer mTimer;
    private TimerTask mTimerTask;
    /// 事件滥用判断
    private final HashMap<String, HashMap<String, Object>> eventLogDatas = new HashMap<>();

    /**
     * Bound to event_manager_thread; everything posted to it runs in order, one task at a time.
     */
    private final Handler handler;

    private EventManager() {
        // The thread is started here and never quit, so it lives as long as the process.
        HandlerThread handlerThread = new HandlerThread("event_manager_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot both construct
     * one.
     */
    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Saved events are loaded on the handler thread, ahead of the session's flushes, so they go out
     * with the first batch. The ad id arrives later, so events created before it is known carry no
     * ad_id. This also restarts login step numbering at 000.
     */
    public void startSession(Context context, String url, int batchCount,
                             double timerInterval, String installId, String launchId) {
        this.context = context;
        this.url = url;
        this.batchCount = batchCount;
        this.timerInterval = timerInterval;
        this.installId = installId;
        this.launchId = launchId;
        // Clearing the done-steps map lets each login step be recorded again in a new session.
        this.loginPassStep.clear();
        this.loginStepId = 0;

        this.handler.post(this::loadEventsFromFile);

        // Runs on the calling thread and needs the context set above. It fills deviceInfo, which
        // every later event references.
        this.prepareDeviceInfo();

        this.startTimer();

        // AsyncTask.execute must be called on the UI thread, so startSession has to be called
        // there as well.
        this.retrieveAdId();

        this.flush();
    }

    /**
     * Takes a one-time snapshot at session start; values such as connect_type and avail_mem are
     * not refreshed later.
     */
    private void prepareDeviceInfo() {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the type is the literal "Unknow".
        String connectType = activeNetwork != null ?
                activeNetwork.getTypeName() : "Unknow";

        String deviceName = Build.DEVICE;  // 设备名称
        String deviceModel = Build.MODEL;  // 设备型号
        String systemVersion = Build.VERSION.RELEASE;  // 系统版本
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);  // Android ID
        String language = Locale.getDefault().getLanguage();  // 语言
        String region = Locale.getDefault().getCountry();  // 区域

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String appVersion = "";
        String gpVersion = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the Play Store package is not installed, getPackageInfo throws and play_store_version
        // stays an empty string.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.android.vending", 0);
            gpVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Both figures are in bytes, as ActivityManager.MemoryInfo reports them.
        long totalMem = memoryInfo.totalMem;  // 总内存
        long availMem = memoryInfo.availMem;  // 可用内存

        this.deviceInfo.put("connect_type", connectType);
        this.deviceInfo.put("device_name", deviceName);
        this.deviceInfo.put("device_model", deviceModel);
        this.deviceInfo.put("system_version", systemVersion);
        this.deviceInfo.put("android_id", androidId);
        this.deviceInfo.put("language", language);
        this.deviceInfo.put("region", region);
        this.deviceInfo.put("app_version", appVersion);
        this.deviceInfo.put("play_store_version", gpVersion);
        this.deviceInfo.put("total_mem", totalMem);
        this.deviceInfo.put("avail_mem", availMem);
    }

    /**
     * Replaces the in-memory list with the saved one. A missing file throws FileNotFoundException,
     * which is caught and leaves the list unchanged. Gson reads untyped numbers as Double, so a
     * reloaded client_ts of 1000 comes back as 1000.0.
     */
    private void loadEventsFromFile() {
        try {
            FileInputStream fis = context.openFileInput("events.json");
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            Gson gson = new Gson();
            this.eventArray = gson.fromJson(json, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
            // Gson returns null for an empty file, so fall back to an empty list.
            if (this.eventArray == null) {
                this.eventArray = new ArrayList<>();
            }
            Log.i(TAG, "Old Events: " + this.eventArray.size() + ", " + this.eventArray);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the whole file with the current list. MODE_PRIVATE replaces the old contents.
     */
    private void saveEventsToFile() {
        //保存存储到本地
        Gson gson = new Gson();
        String json = gson.toJson(this.eventArray);
        try {
            FileOutputStream fos = context.openFileOutput("events.json", Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
            // UTF-8 decode in loadEventsFromFile.
            fos.write(json.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startTimer() {
        // Cancelling any earlier timer stops a second startSession from leaving two timers
        // flushing.
        if (this.mTimer!=null) {
            this.mTimer.cancel();
            this.mTimer =null;
        }
        if (this.mTimerTask!=null) {
            this.mTimerTask.cancel();
            this.mTimerTask=null;
        }

        this.mTimer = new Timer();
        this.mTimerTask = new TimerTask() {
            @Override
            public void run() {
                EventManager.this.flush();
            }
        };
        // A delay of 0 fires the first flush at once. timerInterval must give a positive period:
        // 0.0 gives 0 ms, which Timer.schedule rejects with IllegalArgumentException.
        this.mTimer.schedule(this.mTimerTask, 0, (long)(this.timerInterval*1000));
    }

    private void retrieveAdId() {
        // When the user limits ad tracking the id is not stored, so events leave out ad_id; an id
        // kept from an earlier session is dropped too.
        AdIdAsyncTask task = new AdIdAsyncTask((adId, isLimitAdTrackingEnabled) -> {
            if (isLimitAdTrackingEnabled) {
                this.adId = null;
                return;
            }

            // A failed lookup arrives as a null id with the flag false, so adId also ends up null
            // in that case.
            this.adId = adId;
        });

        task.execute(this.context);
    }

    /**
     * Called on the handler thread, from flush or logEvent. Picks the largest prefix of the list,
     * up to batchCount events, whose JSON is under 2.5 MiB, and posts it. The events stay in the
     * list until the server answers with success.
     */
    private void sendEvents()
    {
        if (this.isSending) {
            return;
        }

        if (this.eventArray.isEmpty()) {
            return;
        }

        this.isSending = true;

        int count = this.batchCount;
        String  jsonString = null;
        List<HashMap<String, Object>> batchEvents = null;
        // Shrinks the batch one event at a time. Example: batchCount 10 with 12 queued first tries
        // the oldest 10, then 9; if 10 serialize to 3 MiB and 9 to 2.4 MiB, 9 are sent. With only
        // 3 queued, every try above 3 still takes all 3, so a small list usually breaks on the
        // first pass.
        for (; count > 0; count--) {
            int size = Math.min(this.eventArray.size(), count);
            batchEvents = new ArrayList<>(this.eventArray.subList(0, size));
            Gson gson = new Gson();
            jsonString = gson.toJson(batchEvents);
            // 2.5 * 1024 * 1024 is 2621440 bytes, measured on the uncompressed JSON.
            if (jsonString.getBytes().length < 2.5 * 1024 * 1024) {
                break;
            }
        }

        // count reaches 0 only when even the oldest event alone is too large. Dropping it and
        // saving lets the next flush move on; nothing is sent this round.
        if (count <= 0) {
            //    如果最老的事件超过2.5M,则丢弃

            this.eventArray.remove(0);
            this.saveEventsToFile();

            this.isSending = false;
            return;
        }

        byte[] compressedData = new byte[0];
        try {
            compressedData = compressString(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Captured so the success callback knows exactly which events it sent, even if more are
        // added meanwhile.
        final List<HashMap<String, Object>> finalBatchEvents = batchEvents;

        Log.i(TAG, "Send Start: " + batchEvents.size() + ", " + jsonString);

        OkHttpClient client = new OkHttpClient();

        // 创建 RequestBody 对象
        RequestBody body = RequestBody.create(compressedData);

        // 创建 Request 对象
        Request request = new Request.Builder()
                .url(this.url)
                .addHeader("Content-Encoding", "gzip")
                .post(body)
                .build();

        // 发送请求并获取响应
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on its own thread. Posting to the handler keeps isSending and
                // the list changes on the event thread.
                EventManager.this.handler.post(() -> {
                    Log.i(TAG, "Send Error: " + e);

                    // The events stay queued, so the next timer flush or full batch retries them.
                    EventManager.this.isSending = false;
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                EventManager.this.handler.post(() -> {
                    if (response.isSuccessful()) {
                        Log.i(TAG, "Send Success");

                        // Removing by id rather than by position keeps events added during the
                        // request and skips ids that are no longer present.
                        List<String> batchEventIds = new ArrayList<>();
                        for (HashMap<String, Object> event : finalBatchEvents) {
                            batchEventIds.add((String)event.get("id"));
                        }
                        ArrayList<HashMap<String, Object>> newEventArray = new ArrayList<>();
                        for (HashMap<String, Object> event : EventManager.this.eventArray) {
                            if (batchEventIds.contains(event.get("id"))) {
                                continue;
                            }
                            newEventArray.add(event);
                        }
                        EventManager.this.eventArray = newEventArray;

                        Log.i(TAG, "Left Events: " + EventManager.this.eventArray.size());

                        EventManager.this.saveEventsToFile();
                    } else {
                        // A non-2xx status also leaves the batch queued for a retry.
                        Log.i(TAG, "Send Error: Status Code " + response.code());
                    }
                    // Closing the response releases its connection, and isSending is cleared only
                    // after that.
                    response.close();

                    EventManager.this.isSending = false;
                });
            }
        });
    }

    /**
     * Gzips the string's bytes in one pass. Closing the GZIPOutputStream writes the trailer, so
     * toByteArray must come after close.
     */
    private byte[] compressString(String data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length());
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
        gzipOutputStream.write(data.getBytes());
        gzipOutputStream.close();
        byte[] compressedData = baos.toByteArray();
        baos.close();
        return compressedData;
    }

    /**
     * Records each named step once per session. It runs on the caller's thread, not the handler,
     * so step ids follow call order. Example: with loginStepId 3, step "auth" becomes "003_auth".
     * The step is marked done and the counter advanced even if logEvent later drops the event at
     * the 100-event cap.
     */
    public void logLoginStep(String step, HashMap<String, Object> data) {
        if (step == null) return;

        // 如果已经完成，则不记录了
        if (this.loginPassStep.containsKey(step)) {
            return;
        }

        this.loginPassStep.put(step, "");

        if (data==null) {
            data = new HashMap<>();
        }
        // This writes into the caller's map. skipCheck true lets login steps bypass the rate
        // limit.
        data.put("step", String.format(Locale.US, "%03d_%s", this.loginStepId, step));
        this.logEvent("login_step", data, true);

        this.loginStepId++;
    }

    /**
     * Queues one event on the handler thread. skipCheck only bypasses the rate limit, not the size
     * cap.
     */
    public void logEvent(String event, HashMap<String, Object> data, boolean skipCheck) {
        this.handler.post(() -> {
            // The cap counts every held event, sent or not, including ones reloaded from the file,
            // and it applies to login steps too.
            if (this.eventArray.size() >= 100) {
                // 磁盘事件超过100个,超出的丢弃
                return;
            }

            if (!skipCheck)
            {
                // 事件滥用检测
                long now = new Date().getTime();
                HashMap<String, Object> eventLogData = this.eventLogDatas.get(event);
                if (eventLogData==null) {
                    eventLogData = new HashMap<>();
                    eventLogData.put("time", now);
                    eventLogData.put("count", 0);
                    eventLogData.put("discard", false);
                    this.eventLogDatas.put(event, eventLogData);
                }
                // discard is never set back to false, so a name that trips the limit is dropped as
                // long as this instance lives, across sessions too.
                if ((boolean)eventLogData.get("discard")) return;

                long lastTime = (long)eventLogData.get("time");
                // These casts unbox the Long and Integer values stored above.
                int count = (int)eventLogData.get("count");

                long time = now - lastTime;
                if (time <= 5000 && count >= 20) {
                    Log.i(TAG,"EventManager Send Too Frequently: " + event);
                    // 5秒内调用超过20次,则丢弃该事件后面的请求
                    eventLogData.put("discard", true);
                    return;
                }

                if (time > 5000) {
                    eventLogData.put("time", now);
                    eventLogData.put("count", 1);
                }
                else
                {
                    eventLogData.put("count", count+1);
                }
            }

            HashMap<String, Object> eventData = generateEvent(event, data);
            this.eventArray.add(eventData);

            Log.i(TAG, "Log Event: " + this.eventArray.size() + ", " + eventData);

            // The file is rewritten before a send starts too, so events queued during a send are
            // not lost.
            if (this.eventArray.size() >= this.batchCount) {
                this.saveEventsToFile();
                this.sendEvents();
            }
            else {
                this.saveEventsToFile();
            }
        });
    }

    /**
     * Builds one event map. The payload goes under "p_" plus the event name, e.g. "p_login_step".
     * custom and device are the shared maps themselves, so each event is serialized with their
     * contents at the time it is written or sent.
     */
    private HashMap<String, Object> generateEvent(String event, HashMap<String, Object> data) {
        HashMap<String, Object> eventData = new HashMap<>();
        // A successful send uses this UUID to remove the event from the list.
        eventData.put("id", UUID.randomUUID().toString());
        eventData.put("name", event);
        eventData.put("client_ts", new Date().getTime());

        if (data!=null) {
            eventData.put("p_"+event, data);
        }

        if (this.customParams.size() > 0) {
            eventData.put("custom", this.customParams);
        }

        eventData.put("device", this.deviceInfo);
        if (this.uid!=null) {
            eventData.put("uid", this.uid);
        }
        if (this.pid!=null) {
            eventData.put("pid", this.pid);
        }
        if (this.sid!=null) {
            eventData.put("sid", this.sid);
        }
        if (this.installId!=null) {
            eventData.put("install_id", this.installId);
        }
        if (this.launchId!=null) {
            eventData.put("launch_id", this.launchId);
        }
        if (this.adId!=null) {
            eventData.put("ad_id", this.adId);
        }
        eventData.put("platform", "android");

        return eventData;
    }

    /**
     * Merges into the existing map on the handler thread. Keys are added or overwritten, never
     * removed, and events generated after this task runs include them.
     */
    public void setCustomParams(HashMap<String, Object> customParams) {
        this.handler.post(() -> {
            this.customParams.putAll(customParams);
        });
    }

    /**
     * Posts a send attempt; sendEvents does nothing if a request is in flight or the list is
     * empty.
     */
    public void flush() {
        this.handler.post(() -> {
            this.sendEvents();
        });
    }

    /**
     * Set directly on the caller's thread; a null leaves that field out of events generated
     * afterwards.
     */
    public void setUserInfo(String uid, String pid, String sid) {
        this.uid = uid;
        this.pid = pid;
        this.sid = sid;
    }
}
