/*
 * Gets the device's ADM registration id and reports it through an OnInitCallback. The id is either
 * the one ADM already holds or the answer to a new registration, and DeviceRegistrar turns either
 * outcome into the callback. getToken runs the same path on a new thread and exposes the result as
 * a Task.
 */
package com.amazon.A3L.messaging.ADM.registration;

import android.content.Context;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.ADM.EventReceiver;
import com.amazon.A3L.messaging.exception.RegistrationException;
import com.amazon.A3L.messaging.registration.DeviceRegistrar;
import com.amazon.A3L.messaging.registration.OnInitCallback;
import com.amazon.device.messaging.ADM;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class ADMRegistrar {

    private final ADMMessagingHelper admMessagingHelper = new ADMMessagingHelper();

    /**
     * Blocks until ADM answers, so it runs on DeviceRegistrar's thread. An existing registration
     * id is reported at once.
     */
    public void registerDevice(final Context context, final OnInitCallback onInitCallback) {
        DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
        ADM adm = admMessagingHelper.getADMInstance(context);
        // When an id is present, startRegister is never called; the callback gets that id with no
        // message and no exception.
        if (adm.getRegistrationId() != null) {
            deviceRegistrar.sendCallBackResponse(onInitCallback, "SUCCESS", null, null, adm.getRegistrationId());
            return;
        }

        // awaitADMAnswer sends startRegister to the ADM instance and returns the EventReceiver
        // that holds the answer; a token counts only if there is no error as well.
        EventReceiver receiver = admMessagingHelper.awaitADMAnswer(context, ADM::startRegister);
        if (receiver.getError() == null && receiver.getRegistrationToken() != null) {
            deviceRegistrar.sendCallBackResponse(onInitCallback, "SUCCESS", null, null, receiver.getRegistrationToken());
        } else {
            // A receiver with neither an error nor a token is reported as a timeout, so the
            // failure message and the RegistrationException are never null.
            String error = receiver.getError() != null ? receiver.getError() : "ADM registration timed out";
            deviceRegistrar.sendCallBackResponse(onInitCallback, "FAIL", error, new RegistrationException(error), null);
        }
    }

    /**
     * The registration id, registering first on a thread of its own when there is none.
     */
    public Task<String> getToken(final Context context) {
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        // registerDevice blocks, so it runs on a new thread; the callback maps SUCCESS to the
        // task's result and any other status to a failure carrying the response's exception.
        new Thread(() -> registerDevice(context, response -> {
            if ("SUCCESS".equals(response.getStatus())) {
                taskCompletionSource.setResult(response.getRegistrationId());
            } else {
                taskCompletionSource.setException(response.getException());
            }
        })).start();
        // Returned before registration finishes, so callers must wait on the task or add listeners
        // to it.
        return taskCompletionSource.getTask();
    }
}
