/*
 * Thin wrapper that forwards topic subscribe and unsubscribe requests to the FirebaseMessaging
 * instance taken at construction, and returns its Tasks unchanged so callers can attach listeners.
 */
package com.amazon.A3L.messaging.FCM.topicsubscription;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMTopicSubscriber {
    
    private final FirebaseMessaging firebaseMessaging;
    
    public FCMTopicSubscriber(){
        firebaseMessaging = FirebaseMessaging.getInstance();
    }
    
    public Task<Void> subscribeToTopic(final String topic) {
        return firebaseMessaging.subscribeToTopic(topic);
    }
    
    public Task<Void> unsubscribeFromTopic(final String topic) {
        return firebaseMessaging.unsubscribeFromTopic(topic);
    }
}
