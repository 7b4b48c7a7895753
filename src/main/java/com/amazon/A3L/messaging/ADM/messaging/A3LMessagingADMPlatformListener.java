package com.amazon.A3L.messaging.ADM.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.ADM.notification.DisplayNotification;
import com.amazon.A3L.messaging.util.A3LMessagingServiceHelper;

/**
 * The ADM counterpart of A3LMessagingFCMPlatformListener, declared in the manifest for ADM's
 * RECEIVE and REGISTRATION broadcasts. A new registration id and each message are relayed to the
 * app's A3LMessagingService; a message with a notification is shown instead while the app is not
 * in the foreground. Topic answers and errors are not relayed.
 */
public class A3LMessagingADMPlatformListener extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                context.sendBroadcast(A3LMessagingServiceHelper.getDeviceIdIntent(context, registrationId));
            }
        } else if ("com.amazon.device.messaging.intent.RECEIVE".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (ADMMessageExtractor.extractNotification(extras) != null && !DisplayNotification.isAppInForeground(context)) {
                DisplayNotification.handleNotification(extras, context);
            } else {
                context.sendBroadcast(A3LMessagingServiceHelper.createMessageIntent(context,
                        new ADMMessagingHelper().transformADMMessageIntoIntent(intent)));
            }
        }
    }
}
