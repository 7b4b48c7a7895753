/*
 * Builds explicit broadcast Intents that deliver incoming messages and new registration tokens to
 * the host app's listener component. The component's package and class come from static fields
 * that A3LMessagingHelper fills from the manifest. Each builder first calls initialize so those
 * fields are populated; that call throws InvalidConfigException when the meta-data is missing.
 */
package com.amazon.A3L.messaging.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.FCM.FCMMessagingHelper;

public class A3LMessagingServiceHelper {
    
    /**
     * Static, so every caller in the process shares it; it stays null until initialize or the
     * setter fills it.
     */
    private static String a3LMessagingServiceClassName;
    /**
     * App Package name that include A3L Listener
     */
    private static String appPackageName;
    
    
    /**
     * @return App Package name that include A3L Listener
     */
    public static String getAppPackageName() {
        return appPackageName;
    }
    
    
    /**
     * @param appPackageName
     *         App Package name that include A3L Listener
     */
    public static void setAppPackageName(final String appPackageName) {
        A3LMessagingServiceHelper.appPackageName = appPackageName;
    }
    
    
    /**
     * @return class name of A3LMessagingService
     */
    public static String getA3LMessagingServiceClassName() {
        return a3LMessagingServiceClassName;
    }
    
    
    /**
     * @param a3LMessagingServiceClassName
     *         class name of A3LMessagingService
     */
    public static void setA3LMessagingServiceClassName(final String a3LMessagingServiceClassName) {
        A3LMessagingServiceHelper.a3LMessagingServiceClassName = a3LMessagingServiceClassName;
    }
    
    
    /**
     * Changes and returns the Intent it is given instead of copying it, so any action or component
     * already set on it is overwritten.
     */
    public static Intent createMessageIntent(final Context context, final Intent intent) {
        initialize(context);
        intent.setAction("com.amazon.A3L.messaging.intent.MESSAGE");
        // Including stopped packages lets the broadcast reach the app even when it is in the
        // stopped state, which Android would otherwise skip.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The explicit component means only the configured listener class receives the message.
        intent.setComponent(new ComponentName(appPackageName, a3LMessagingServiceClassName));
        return intent;
    }
    
    
    public static Intent getDeviceIdIntent(final Context context, final String deviceId) {
        initialize(context);
        final Intent intent = new Intent();
        intent.setAction("com.amazon.A3L.messaging.intent.REGISTRATION");
        // The token travels under the "deviceId" extra key, so receivers must read that same key.
        intent.putExtra("deviceId", deviceId);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName(appPackageName, a3LMessagingServiceClassName));
        return intent;
    }
    
    /**
     * Creates a new helper on every call; the cache check inside
     * populateA3LMessagingServiceClassName keeps repeated calls cheap once both fields are set.
     */
    private static void initialize(final Context context) {
        final ADMMessagingHelper admMessagingHelper = new ADMMessagingHelper();
        final FCMMessagingHelper fcmMessagingHelper = new FCMMessagingHelper();
        final A3LMessagingHelper a3LMessagingHelper = new A3LMessagingHelper(admMessagingHelper,
                fcmMessagingHelper);
        a3LMessagingHelper.populateA3LMessagingServiceClassName(context);
    }
    
}
