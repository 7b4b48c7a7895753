/*
 * Subscribes or unsubscribes the device to an ADM topic. Both public calls go through
 * changeSubscription, which sends the ADM request on a new thread and then settles a Task
 * according to the topic named in ADM's answer.
 */
package com.amazon.A3L.messaging.ADM.topicsubscription;

import android.content.Context;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.ADM.EventReceiver;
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
        new Thread(() -> {
            // A new helper is made for each call; the lambda chooses which ADM request to send,
            // and awaitADMAnswer returns the receiver that holds the answer.
            EventReceiver receiver = new ADMMessagingHelper().awaitADMAnswer(appContext, adm -> {
                if (subscribe) {
                    adm.subscribeToTopic(topic);
                } else {
                    adm.unsubscribeFromTopic(topic);
                }
            });
            // Success needs the answer to name this exact topic. A null topic, a different topic
            // or no topic fails the task, and the message then carries the receiver's error, which
            // Java's string concatenation prints as "null" when there is none.
            if (topic != null && topic.equals(receiver.getTopic())) {
                taskCompletionSource.setResult(null);
            } else {
                taskCompletionSource.setException(new Exception("ADM topic error: " + receiver.getError()));
            }
        }).start();
        return taskCompletionSource.getTask();
    }
}
