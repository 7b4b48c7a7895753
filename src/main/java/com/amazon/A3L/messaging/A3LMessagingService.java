/*
 * Broadcast receiver that subclasses extend to receive tokens and messages. onReceive matches the
 * intent action and forwards to one of the two abstract callbacks.
 */
package com.amazon.A3L.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class A3LMessagingService extends BroadcastReceiver {

    private final String TAG = "A3LMessagingService";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The token travels in the deviceId extra. Intents with any action other than these two
        // are ignored.
        if ("com.amazon.A3L.messaging.intent.REGISTRATION".equals(intent.getAction())) {
            Log.d(TAG, "Received token:");
            String token = intent.getExtras().getString("deviceId");
            onNewToken(context, token);
        } else if ("com.amazon.A3L.messaging.intent.MESSAGE".equals(intent.getAction())) {
            Log.d(TAG, "Received Message:");
            // The conversion reads the platform type from the extras and throws
            // InvalidConfigException if that type is not recognised.
            RemoteMessage remoteMessage = RemoteMessage.createRemoteMessage(intent);
            onMessageReceived(context, remoteMessage);
        }
    }

    public abstract void onNewToken(Context context, String token);
    public abstract void onMessageReceived(Context context, RemoteMessage remoteMessage);

}
