/*
 * Fetches the Firebase Cloud Messaging registration token in one of two ways: getToken hands back
 * the raw Task for callers to chain, and registerDevice waits for the Task asynchronously and
 * reports the outcome through DeviceRegistrar.sendCallBackResponse. A failure is reported with
 * status "FAIL" plus a message and an exception. A success is reported with status "SUCCESS" and
 * the token as the registration id.
 */
package com.amazon.A3L.messaging.FCM.registration;

import com.amazon.A3L.messaging.exception.RegistrationException;
import com.amazon.A3L.messaging.registration.DeviceRegistrar;
import com.amazon.A3L.messaging.registration.OnInitCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.sentry.android.core.SentryLogcatAdapter;

public class FCMRegistrar {
    
    private static final String TAG = "FCMMessagingHelper";
    public Task<String> getToken() {
        
        //get FCM Token
        return FirebaseMessaging.getInstance().getToken();
    }
    /**
     * Returns at once, and the callback runs later from the Task's completion listener;
     * sendCallBackResponse skips it when onInitCallback is null.
     */
    public void registerDevice(final OnInitCallback onInitCallback) {
        final Task<String> task = FirebaseMessaging.getInstance().getToken();
        task.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
                
                if (!task.isSuccessful()) {
                    SentryLogcatAdapter.w(TAG, "Fetching FCM registration token failed", task.getException());
                    
                    // The Task can fail without carrying an exception, so in that case a
                    // RegistrationException is created and the FAIL response still has both a
                    // message and an exception.
                    if(task.getException() != null){
                        deviceRegistrar.sendCallBackResponse(onInitCallback, "FAIL", task.getException().getMessage(), task.getException(), null);
                    }else{
                        deviceRegistrar.sendCallBackResponse(onInitCallback, "FAIL", "Unknown error occurred", new RegistrationException("Unknown error occurred"), null);
                    }
                    // Returning here stops the SUCCESS response below from also being sent, which
                    // would also call getResult on a failed task.
                    return;
                }
                
                deviceRegistrar.sendCallBackResponse(onInitCallback, "SUCCESS", null, null, task.getResult());
            }
        });
    }
}
