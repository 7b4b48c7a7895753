/*
 * Routes topic subscription and unsubscription to the Firebase or ADM subscriber according to a
 * platform string, and always answers with a Task. The platform must equal "FCM_PLATFORM" or
 * "ADM_PLATFORM" exactly. Any other value, including null, gives an already-failed Task instead of
 * a thrown exception, so callers handle every outcome through Task listeners. A new platform
 * subscriber is created on each call.
 */
package com.amazon.A3L.messaging.topicsubscription;

import android.content.Context;

import com.amazon.A3L.messaging.ADM.topicsubscription.ADMTopicSubscriber;
import com.amazon.A3L.messaging.FCM.topicsubscription.FCMTopicSubscriber;
import com.amazon.A3L.messaging.exception.PlatformNotSupportedException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class TopicSubscriber {
    
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    
    
    /**
     * @param platform
     *         Determines the type of device: ADM device/FCM device
     * @param topic
     *         Topic to be subscribed
     */
    public Task<Void> subscribeToTopic(final Context appContext, final String platform, final String topic) {
        Task<Void> task = null;
        
        // Calling equals on the literal means a null platform does not throw; it falls through to
        // the failed-Task branch.
        if ("FCM_PLATFORM".equals(platform)) {
            task = new FCMTopicSubscriber().subscribeToTopic(topic);
        } else if ("ADM_PLATFORM".equals(platform)) {
            // Only the ADM path uses appContext; the FCM path ignores it.
            task = new ADMTopicSubscriber().subscribeToTopic(appContext, topic);
        }else{
            return getPlatformNotFoundExceptionTask();
        }
        
        return task;
    }
    
    
    /**
     * @param topic
     *         Topic to be unsubscribed
     * @param platform
     *         Determines the type of device: ADM device/FCM device
     */
    
    public Task<Void> unsubscribeFromTopic(final Context appContext, final String platform, final String topic) {
        Task<Void> task;
        if ("FCM_PLATFORM".equals(platform)) {
            task = new FCMTopicSubscriber().unsubscribeFromTopic(topic);
        } else if ("ADM_PLATFORM".equals(platform)) {
            task = new ADMTopicSubscriber().unsubscribeFromTopic(appContext, topic);
        }else{
            return getPlatformNotFoundExceptionTask();
        }
        
        return task;
    }
    
    /**
     * Builds a Task that is already completed with PlatformNotSupportedException, so listeners
     * attached to it later still receive the failure straight away.
     */
    private Task<Void> getPlatformNotFoundExceptionTask(){
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        taskCompletionSource.setException(new PlatformNotSupportedException("None of the valid platforms available."));
        return taskCompletionSource.getTask();
    }
    
    
}
