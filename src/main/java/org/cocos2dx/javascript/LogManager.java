/*
 * Buffers timestamped text lines in a queue and appends them to per-day files in a GameLogs
 * folder. One background executor flushes them every 15 seconds and deletes files older than two
 * days every hour. start must succeed first: until both folders exist, every other method does
 * nothing or returns an empty list. moveLogFiles shifts files into UploadLogs, and getLogFilePaths
 * lists what is waiting there.
 */
package org.cocos2dx.javascript;

import android.content.Context;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LogManager {
    private static final String TAG = "LogManager";

    private static LogManager instance;
    /**
     * SimpleDateFormat keeps mutable state, so each thread that calls recordLog gets its own UTC
     * formatter.
     */
    private static final ThreadLocal<SimpleDateFormat> logDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    private File logDir;
    private File uploadDir;
    private final ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger logId = new AtomicInteger(0);
    private boolean isInitialized = false;

    private LogManager() {}

    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    /**
     * Either mkdirs failure returns before isInitialized is set, so the manager stays off.
     */
    public void start(Context context, String installId, String launchId) {
        logDir = new File(context.getFilesDir(), "GameLogs");
        if (!logDir.exists()) {
            boolean res = logDir.mkdirs();
            if (!res) {
                SentryLogcatAdapter.e(TAG, "Failed to create log directory");
                return;
            }
        }
        uploadDir = new File(context.getFilesDir(), "UploadLogs");
        if (!uploadDir.exists()) {
            boolean res = uploadDir.mkdirs();
            if (!res) {
                SentryLogcatAdapter.e(TAG, "Failed to create upload directory");
                return;
            }
        }
        isInitialized = true;

        recordLog("Game started, installId: " + installId + ", launchId: " + launchId);
        // 每15秒检查日志队列
        executorService.scheduleAtFixedRate(this::flushLog, 0, 15, TimeUnit.SECONDS);
        // 每小时清理过期的日志文件
        executorService.scheduleAtFixedRate(this::cleanLogFiles, 0, 1, TimeUnit.HOURS);
    }

    public void recordLog(String log) {
        if (!isInitialized) return;

        String timestamp = Objects.requireNonNull(logDateFormat.get()).format(new Date());
        // Lines look like "7|<UTC timestamp>|text".
        String logMessage = logId.getAndIncrement() + "|" + timestamp + "|" + log;

        logQueue.add(logMessage);
        // At 50 queued lines an extra flush is submitted without waiting for the 15-second tick.
        if (logQueue.size() >= 50) {
            executorService.submit(this::flushLog);
        }
        if (logQueue.size() >= 1000) {
            // 丢弃队列的日志
            logQueue.clear();
        }
    }

    /**
     * Synchronized with moveLogFiles and cleanLogFiles, so a file is not moved or deleted while
     * lines are being appended.
     */
    public synchronized void flushLog() {
        if (!isInitialized) return;

        if (!logQueue.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The name is the current UTC date, so lines flushed after UTC midnight go to a new
            // file.
            String logFileName = format.format(new Date()) + ".log";
            File logFile = new File(logDir, logFileName);
            // Opened in append mode and wrapped for Sentry file I/O tracking. The loop drains the
            // queue, including lines added while it writes.
            try (FileOutputStream fos = SentryFileOutputStream.Factory.create(
                    new FileOutputStream(logFile, true), logFile, true)) {
                String log;
                while ((log = logQueue.poll()) != null) {
                    fos.write((log + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void cleanLogFiles() {
        if (!isInitialized) return;

        File[] logFiles = logDir.listFiles();
        if (logFiles != null) {
            // The cutoff is 48 hours by last-modified time. Only GameLogs is cleaned, not
            // UploadLogs.
            long expiration = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
            for (File logFile : logFiles) {
                if (logFile.lastModified() < expiration) {
                    boolean res = logFile.delete();
                    if (!res) {
                        SentryLogcatAdapter.e(TAG, "Failed to delete log file: " + logFile.getPath());
                    }
                }
            }
        }
    }

    public synchronized void moveLogFiles() {
        if (!isInitialized) return;

        File[] logFiles = logDir.listFiles();
        if (logFiles != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (File logFile : logFiles) {
                // Each moved file gets the current UTC time as a prefix, so a daily file becomes
                // "<time>-<date>.log".
                File dest = new File(uploadDir, format.format(new Date()) + "-" + logFile.getName());
                boolean res = logFile.renameTo(dest);
                if (!res) {
                    SentryLogcatAdapter.e(TAG, "Failed to move log file: " + logFile.getPath());
                }
            }
        }
    }

    /**
     * Lists the files waiting in UploadLogs. Returns an empty list before start succeeds or when
     * listFiles returns null.
     */
    public ArrayList<String> getLogFilePaths() {
        ArrayList<String> paths = new ArrayList<>();
        if (!isInitialized) return paths;

        File[] logFiles = uploadDir.listFiles();
        if (logFiles != null) {
            for (File logFile : logFiles) {
                paths.add(logFile.getPath());
            }
        }
        return paths;
    }
}
