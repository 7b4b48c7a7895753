/*
 * One Robolectric test of LogManager. Each line is written as a number, a UTC timestamp and the
 * text, separated by "|", into GameLogs/<UTC day>.log, and numbers rise by one per line.
 * moveLogFiles moves the file into UploadLogs under a name ending in "Z-" plus the original name,
 * with its contents unchanged, and getLogFilePaths lists it.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    @Test
    public void writesNumberedUtcLinesToTheDayFileAndMovesItToUploadLogs() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LogManager logs = LogManager.getInstance();
        logs.start(ctx, "inst-9", "launch-9");
        logs.recordLog("level 3 won");
        logs.flushLog();

        // The day file is named by the UTC date, so the expected name is built the same way.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        File file = new File(ctx.getFilesDir(), "GameLogs/" + day.format(new Date()) + ".log");
        List<String> lines = Files.readAllLines(file.toPath());
        String time = "\\|\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\\|";
        // Only the last two lines are checked, because the file may already hold lines from
        // earlier starts on the same day.
        int n = lines.size();
        assertTrue(lines.get(n - 2).matches(
                "\\d+" + time + "Game started, installId: inst-9, launchId: launch-9"));
        // The line number is the text before the first "|"; the next line must carry that number
        // plus one.
        int id = Integer.parseInt(lines.get(n - 2).split("\\|")[0]);
        assertTrue(lines.get(n - 1).matches((id + 1) + time + "level 3 won"));

        logs.moveLogFiles();
        assertFalse(file.exists());
        List<String> paths = logs.getLogFilePaths();
        // Exactly one file is waiting in UploadLogs.
        assertEquals(1, paths.size());
        File moved = new File(paths.get(0));
        assertEquals(new File(ctx.getFilesDir(), "UploadLogs"), moved.getParentFile());
        assertTrue(moved.getName().endsWith("Z-" + file.getName()));
        assertEquals(lines, Files.readAllLines(moved.toPath()));
    }
}
