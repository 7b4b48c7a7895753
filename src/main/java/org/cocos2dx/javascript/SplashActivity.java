package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.cooking.bingo.ldkwh.R;

import java.util.UUID;

/**
 * The game's launcher: makes the notification channel that NotificationPublisher posts on and
 * starts the game log and the analytics session. It has no layout; the engine draws the game.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default_channel_id",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // The install id is made once and kept; the launch id is new at each launch.
        SharedPreferences preferences = getSharedPreferences("game", MODE_PRIVATE);
        String installId = preferences.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString("install_id", installId).apply();
        }
        String launchId = UUID.randomUUID().toString();

        LogManager.getInstance().start(getApplicationContext(), installId, launchId);
        EventManager.getInstance().startSession(getApplicationContext(), getString(R.string.analytics_url),
                10, 10.0, installId, launchId);
    }
}
