/*
 * Static entry point that picks the push platform and routes registration, token and topic calls
 * to it. init stores the application context, asks A3LMessagingHelper which platform applies,
 * caches that string in currentPlatform and starts device registration through DeviceRegistrar.
 * The no-argument getToken and both topic methods read the two static fields that init sets, so
 * they rely on init having run first. getCurrentPlatform instead fills the platform cache on
 * demand.
 */
package com.amazon.A3L.messaging;

import android.content.Context;
import android.util.Log;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.FCM.FCMMessagingHelper;
import com.amazon.A3L.messaging.registration.DeviceRegistrar;
import com.amazon.A3L.messaging.registration.OnInitCallback;
import com.amazon.A3L.messaging.topicsubscription.TopicSubscriber;
import com.amazon.A3L.messaging.util.A3LMessagingHelper;
import com.amazon.device.messaging.ADM;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class A3LMessaging {
    private static final String TAG = "A3LMessaging";
    /**
     * Set only by init. The no-argument getToken and both topic methods pass it on unchanged, so
     * before init runs they pass null.
     */
    private static Context appContext;
    private static String currentPlatform;

    public static void init(Context context, OnInitCallback callback) {
        appContext = context;
        ADMMessagingHelper admHelper = new ADMMessagingHelper();
        FCMMessagingHelper fcmHelper = new FCMMessagingHelper();
        A3LMessagingHelper a3LMessagingHelper = new A3LMessagingHelper(admHelper, fcmHelper);
        a3LMessagingHelper.populateA3LMessagingServiceClassName(context);
//        Determine the service type and proceed with A3L registration.
        currentPlatform = a3LMessagingHelper.getPlatform(context);
        Log.d(TAG, "Current platform: " + currentPlatform);

        DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
        // The callback goes straight to DeviceRegistrar, which decides when it is invoked.
        deviceRegistrar.startDeviceRegistration(appContext, callback, currentPlatform);
    }

    public static String getCurrentPlatform(Context context) {
        ADMMessagingHelper admHelper = new ADMMessagingHelper();
        FCMMessagingHelper fcmHelper = new FCMMessagingHelper();
        A3LMessagingHelper a3LMessagingHelper = new A3LMessagingHelper(admHelper, fcmHelper);
        // Only the first lookup is stored. Later calls return the cached value even if a different
        // context is passed.
        if (currentPlatform == null) {
            currentPlatform = a3LMessagingHelper.getPlatform(context);
        }
        return currentPlatform;
    }

    public static void getToken(Context context, OnInitCallback callback) {
        // Uses the caller's context and the lazy platform lookup, not the static appContext, so
        // this path does not depend on init.
        String platform = getCurrentPlatform(context);
        DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
        deviceRegistrar.startDeviceRegistration(context, callback, platform);
    }

    public static Task<String> getToken() {
        DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
        // Reads both static fields directly, without the lazy lookup in getCurrentPlatform.
        return deviceRegistrar.getToken(appContext, currentPlatform);
    }

    public static Task<Void> subscribeToTopic(String topic) {
        TopicSubscriber topicSubscriber = new TopicSubscriber();
        return topicSubscriber.subscribeToTopic(appContext, currentPlatform, topic);
    }

    public static Task<Void> unsubscribeFromTopic(String topic) {
        TopicSubscriber topicSubscriber = new TopicSubscriber();
        return topicSubscriber.unsubscribeFromTopic(appContext, currentPlatform, topic);
    }


    /**
     * An instance method, unlike the rest of the class, so callers need an A3LMessaging object.
     */
    public ADM getADMInstance(Context context) {
        ADMMessagingHelper admMessagingHelper = new ADMMessagingHelper();
        return admMessagingHelper.getADMInstance(context);
    }

    public FirebaseMessaging getFCMInstance() {
        return FirebaseMessaging.getInstance();
    }
}
