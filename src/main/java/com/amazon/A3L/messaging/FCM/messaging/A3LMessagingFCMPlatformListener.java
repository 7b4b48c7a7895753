package com.amazon.A3L.messaging.FCM.messaging;

import com.amazon.A3L.messaging.FCM.FCMMessagingHelper;
import com.amazon.A3L.messaging.util.A3LMessagingServiceHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Inherits {@link FirebaseMessagingService}.
 * Override this class to listen to messages delivered via FCM SDK.
 */
public class A3LMessagingFCMPlatformListener extends FirebaseMessagingService {
    
    /**
     * Both callbacks only relay: each builds an explicit broadcast aimed at the class named in
     * manifest meta-data and sends it. Resolving that name runs first, so InvalidConfigException
     * is thrown if the meta-data is absent.
     */
    private final String TAG = "A3LFCMPlatformListener";
    
    /**
     * Called if the FCM registration id is updated.
     *
     * @param registrationId The FCM registration id used to send the messages.
     */
    @Override
    public void onNewToken(final String registrationId) {
        // Send Registration Id to Application Listener
        sendBroadcast(A3LMessagingServiceHelper.getDeviceIdIntent(this, registrationId));
        
    }
    
    
    /**
     * Called when message is received.
     *
     * @param message FCM {@link RemoteMessage}. See {@link RemoteMessage} documentation for accessing message contents.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        // Send Message to Application Listener
        sendBroadcast(
                A3LMessagingServiceHelper.createMessageIntent(this, new FCMMessagingHelper().transformFCMMessageIntoIntent(message)));
    }
}
