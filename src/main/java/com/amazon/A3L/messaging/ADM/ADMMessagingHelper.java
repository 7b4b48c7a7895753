package com.amazon.A3L.messaging.ADM;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.messaging.ADM;

import java.util.function.Consumer;

/**
 * A helper class to do ADM messaging related things
 */
public class ADMMessagingHelper {

    /**
     * Log tag for the availability checks in this class.
     */
    private static final String TAG = "ADMMessagingHelper";

    /**
     * Probes for a class by name so callers can test for an optional library without referencing
     * it directly. Returns false only when the class cannot be found.
     */
    private boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True only when the ADM class is present and the device reports support. A RuntimeException
     * from the library also yields false instead of propagating.
     */
    public boolean isADMAvailable(Context applicationContext) {
        boolean admAvailable = false;
        // The class check runs first so that constructing ADM on a device without the library is
        // never tried.
        if (isClassAvailable("com.amazon.device.messaging.ADM")) {
            Log.d(TAG, "ADM class available.");
            try {
                ADM adm = new ADM(applicationContext);
                admAvailable = adm.isSupported();
            } catch (RuntimeException e) {
                Log.d(TAG, "Failed to call ADM.");
            }
        }
        return admAvailable;
    }

    /**
     * Static, so one instance is shared across all helper objects. The context of the first call
     * is the one kept.
     */
    private static ADM admInstance;
    /**
     * Get the cached instance of ADM
     *
     * @param applicationContext the context, only needed when the instance has not been created
     * @return ADM
     */
     public ADM getADMInstance(final Context applicationContext) {
         if (admInstance == null) {
             admInstance = new ADM(applicationContext);
         }
         return admInstance;
     }

    /**
     * Mark an ADM message Intent with its messaging platform type
     */
    public Intent transformADMMessageIntoIntent(final Intent remoteMessageIntent) {
        // Mutates and returns the same Intent. No copy is made.
        remoteMessageIntent.putExtra("MESSAGE_PLATFORM_TYPE", "ADM_REMOTE_MESSAGE");
        return remoteMessageIntent;
    }

    /**
     * Registers and returns an EventReceiver for ADM registration events
     */
    public EventReceiver getRegisteredEventReceiver(Context applicationContext) {
        EventReceiver receiver = new EventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.amazon.device.messaging.intent.REGISTRATION");
        // The category is the app's own package, so only registration intents aimed at this app
        // match.
        filter.addCategory(applicationContext.getPackageName());
        // Only senders holding the ADM send permission can deliver to this receiver.
        applicationContext.registerReceiver(receiver, filter, "com.amazon.device.messaging.permission.SEND", new Handler(Looper.getMainLooper()));
        return receiver;
    }

    /**
     * Makes one request of ADM and waits, in awaitAction, for its answer in the returned
     * EventReceiver. Each registered receiver hears every answer, so requests go one at a time; the
     * receiver's lock is held from the request to the wait, so an answer that comes first is seen.
     */
    public EventReceiver awaitADMAnswer(Context applicationContext, Consumer<ADM> request) {
        synchronized (ADMMessagingHelper.class) {
            EventReceiver receiver = getRegisteredEventReceiver(applicationContext);
            try {
                synchronized (receiver) {
                    request.accept(getADMInstance(applicationContext));
                    if (receiver.getRegistrationToken() == null && receiver.getTopic() == null && receiver.getError() == null) {
                        receiver.awaitAction();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                applicationContext.unregisterReceiver(receiver);
            }
            return receiver;
        }
    }
}
