/*
 * Stand-in for Amazon Device Messaging (ADM), the device service that Amazon's devices carry. It
 * supports only an Amazon device, keeps this app's registration id in the app's private storage
 * and answers registration and topic requests with the REGISTRATION broadcast that ADM sends.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public class ADM {

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        return "Amazon".equals(Build.MANUFACTURER);
    }

    public String getRegistrationId() {
        return preferences().getString("registration_id", null);
    }

    public void startRegister() {
        String registrationId = getRegistrationId();
        if (registrationId == null) {
            // A new id is made locally from a random UUID and kept in the app's private
            // preferences, whereas ADM gets the id from Amazon's servers.
            registrationId = "amzn1.adm-registration.v3." + UUID.randomUUID();
            preferences().edit().putString("registration_id", registrationId).commit();
        }
        Intent answer = newAnswer();
        answer.putExtra("registration_id", registrationId);
        // The answer is broadcast at once, without ADM's asynchronous round trip to a server.
        context.sendBroadcast(answer);
    }

    public void subscribeToTopic(String topic) {
        answerTopic(topic, true);
    }

    public void unsubscribeFromTopic(String topic) {
        answerTopic(topic, false);
    }

    private void answerTopic(String topic, boolean subscribe) {
        Intent answer = newAnswer();
        answer.putExtra("Subscription", subscribe);
        if (getRegistrationId() == null) {
            answer.putExtra("error", "NOT_REGISTERED");
            answer.putExtra("error_description", "The app is not registered with ADM");
        } else if (TextUtils.isEmpty(topic)) {
            answer.putExtra("error", "INVALID_TOPIC");
            answer.putExtra("error_description", "The topic name is empty");
        } else {
            answer.putExtra("topic", topic);
        }
        context.sendBroadcast(answer);
    }

    private Intent newAnswer() {
        Intent intent = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
        intent.addCategory(context.getPackageName());
        return intent;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }
}
