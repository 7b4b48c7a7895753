/*
 * Stand-in for Firebase Cloud Messaging's service: FCM calls onNewToken and onMessageReceived on
 * the app's subclass (here, the tests do).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
