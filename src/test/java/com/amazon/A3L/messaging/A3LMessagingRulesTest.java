/*
 * Robolectric tests for the cases A3L refuses, none of which need a working platform: init without
 * the receiver class meta-data, a device with neither ADM nor FCM, and an Intent with an unknown
 * platform tag.
 */
package com.amazon.A3L.messaging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.FCM.FCMMessagingHelper;
import com.amazon.A3L.messaging.exception.InvalidConfigException;
import com.amazon.A3L.messaging.exception.PlatformNotSupportedException;
import com.amazon.A3L.messaging.registration.DeviceRegistrar;
import com.amazon.A3L.messaging.topicsubscription.TopicSubscriber;
import com.amazon.A3L.messaging.util.A3LMessagingHelper;
import com.amazon.A3L.messaging.util.A3LMessagingServiceHelper;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A3L rules that hold whatever the platform. */
@RunWith(RobolectricTestRunner.class)
public class A3LMessagingRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void initWithoutClassNameMetaDataThrows() {
        // The cached names are cleared so that init has to read the meta-data, which is removed
        // next.
        A3LMessagingServiceHelper.setAppPackageName(null);
        A3LMessagingServiceHelper.setA3LMessagingServiceClassName(null);
        // The shadow's internal package info is the live copy the app reads, so removing the key
        // here hides it from init.
        Bundle metaData = shadowOf(ctx.getPackageManager())
                .getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData;
        String clsName = metaData.getString("com.a3l.clsName");
        metaData.remove("com.a3l.clsName");
        try {
            assertThrows(InvalidConfigException.class, () -> A3LMessaging.init(ctx, null));
        } finally {
            metaData.putString("com.a3l.clsName", clsName);
        }
    }

    @Test
    public void noPlatformIsRefused() {
        // Overriding isFCMAvailable simulates a device without Firebase; ADM is also absent under
        // Robolectric, so getPlatform has no platform to choose.
        FCMMessagingHelper noFcm = new FCMMessagingHelper() {
            @Override
            public boolean isFCMAvailable(Context context) {
                return false;
            }
        };
        assertThrows(PlatformNotSupportedException.class,
                () -> new A3LMessagingHelper(new ADMMessagingHelper(), noFcm).getPlatform(ctx));
        // An unknown platform name, like the null platform below, is refused through the returned
        // task rather than by throwing.
        assertRefused(new DeviceRegistrar().getToken(ctx, "OTHER"));
        assertRefused(new TopicSubscriber().subscribeToTopic(ctx, null, "t"));
    }

    private static void assertRefused(Task<?> task) {
        // The looper is idled first in case the failure is set by a posted listener; the task must
        // then be complete.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isComplete());
        assertTrue(task.getException() instanceof PlatformNotSupportedException);
    }

    @Test
    public void unknownPlatformTagIsInvalid() {
        // Only the platform tag is set, and its value matches neither known type.
        Intent intent = new Intent().putExtra("MESSAGE_PLATFORM_TYPE", "X");
        assertThrows(InvalidConfigException.class, () -> RemoteMessage.createRemoteMessage(intent));
    }
}
