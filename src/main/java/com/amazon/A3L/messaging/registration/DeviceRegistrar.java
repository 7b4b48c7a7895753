package com.amazon.A3L.messaging.registration;

import android.content.Context;

import com.amazon.A3L.messaging.ADM.registration.ADMRegistrar;
import com.amazon.A3L.messaging.FCM.registration.FCMRegistrar;
import com.amazon.A3L.messaging.exception.PlatformNotSupportedException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class DeviceRegistrar {
    
    private final String TAG = "DeviceRegistrar";
    
    /**
     * Initiate device ID. The onReady callback method is called,
     * once the deviceId is populated or on error while fetching the device.
     *
     * @param context       application context
     * @param onInitCallback callback notified with the registration result
     */
    public void startDeviceRegistration(final Context context, final OnInitCallback onInitCallback, final String currentPlatform) {
        // Registration runs on a new thread, so this returns at once and the result comes only
        // through onInitCallback. An unrecognised platform string starts nothing, and the callback
        // is then never called.
        new Thread() {
            @Override
            public void run() {
                if ("ADM_PLATFORM".equals(currentPlatform)) {
                    new ADMRegistrar().registerDevice(context, onInitCallback);
                } else if ("FCM_PLATFORM".equals(currentPlatform)) {
                    new FCMRegistrar().registerDevice(onInitCallback);
                }
            }
        }.start();
    }
    
    public void sendCallBackResponse(OnInitCallback onInitCallback, final String status, final String responseMessage, final Exception registrationException,
            final String registrationId) {
        // A null callback is accepted, and the response is dropped.
        if (onInitCallback != null) {
            onInitCallback.onReady(new InitCallbackResponse(status, responseMessage, registrationException, registrationId));
        }
    }
    
    /**
     * Get task of type string.
     *
     * @param context -application context.
     * @param platform
     *         Determines the type of device: ADM device/FCM device
     * @return token
     */
    public Task<String> getToken(final Context context, final String platform) {
        final Task<String> taskToken;
        if ("ADM_PLATFORM".equals(platform)) {
            taskToken = new ADMRegistrar().getToken(context);
        } else if ("FCM_PLATFORM".equals(platform)) {
            taskToken = new FCMRegistrar().getToken();
        } else {
            // An unknown or null platform yields an already-failed task instead of a throw.
            // Callers then handle it in the same completion listener.
            taskToken =  getPlatformNotFoundExceptionTask();
        }
        return taskToken;
    }
    
    private Task<String> getPlatformNotFoundExceptionTask() {
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        taskCompletionSource.setException(new PlatformNotSupportedException("None of the valid platforms available."));
        return taskCompletionSource.getTask();
    }
    
    
}
