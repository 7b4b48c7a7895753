package org.cocos2dx.javascript;

import android.content.Context;

import com.amazon.A3L.messaging.A3LMessagingService;
import com.amazon.A3L.messaging.Notification;
import com.amazon.A3L.messaging.RemoteMessage;

/**
 * The app's A3L receiver, named by the com.a3l.clsName meta-data: each new token and each
 * message go into the game log.
 */
public class GameMessagingService extends A3LMessagingService {

    @Override
    public void onNewToken(Context context, String token) {
        LogManager.getInstance().recordLog("A3L token: " + token);
    }

    @Override
    public void onMessageReceived(Context context, RemoteMessage remoteMessage) {
        Notification notification = remoteMessage.getNotification();
        LogManager.getInstance().recordLog("A3L message: " + remoteMessage.getData()
                + (notification == null ? "" : ", title: " + notification.getTitle() + ", body: " + notification.getBody()));
    }
}
