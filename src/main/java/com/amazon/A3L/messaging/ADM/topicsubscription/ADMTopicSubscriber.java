package com.amazon.A3L.messaging.ADM.topicsubscription;

import android.content.Context;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.ADM.EventReceiver;
import com.amazon.device.messaging.ADM;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class ADMTopicSubscriber {

    public Task<Void> subscribeToTopic(final Context appContext, final String topic) {
        return changeSubscription(appContext, topic, true);
    }

    public Task<Void> unsubscribeFromTopic(final Context appContext, final String topic) {
        return changeSubscription(appContext, topic, false);
    }

    /**
     * Asks ADM off the calling thread; the task succeeds when ADM answers for this topic and fails
     * with ADM's error otherwise.
     */
    private Task<Void> changeSubscription(final Context appContext, final String topic, final boolean subscribe) {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        // One ADM request at a time, as in ADMRegistrar: each waiting receiver hears every answer.
        new Thread(() -> {
            synchronized (ADMMessagingHelper.class) {
                awaitSubscription(appContext, topic, subscribe, taskCompletionSource);
            }
        }).start();
        return taskCompletionSource.getTask();
    }

    private void awaitSubscription(final Context appContext, final String topic, final boolean subscribe,
            final TaskCompletionSource<Void> taskCompletionSource) {
        ADMMessagingHelper admMessagingHelper = new ADMMessagingHelper();
        ADM adm = admMessagingHelper.getADMInstance(appContext);
        EventReceiver receiver = admMessagingHelper.getRegisteredEventReceiver(appContext);
        try {
            // Held from the request to the wait, so an early answer is not missed.
            synchronized (receiver) {
                if (subscribe) {
                    adm.subscribeToTopic(topic);
                } else {
                    adm.unsubscribeFromTopic(topic);
                }
                if (receiver.getTopic() == null && receiver.getError() == null) {
                    receiver.awaitAction();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            appContext.unregisterReceiver(receiver);
        }

        if (topic != null && topic.equals(receiver.getTopic())) {
            taskCompletionSource.setResult(null);
        } else {
            taskCompletionSource.setException(new Exception("ADM topic error: " + receiver.getError()));
        }
    }
}
