/*
 * Collects the answer to one ADM registration or topic request and wakes the thread waiting for
 * it. onReceive sends a registration broadcast to topic or registration handling depending on
 * whether it carries a "Subscription" extra, and each path stores at most one of token, topic or
 * error. It then calls notifyAll on the instance monitor, which releases the thread blocked in
 * awaitAction. That wait lasts at most 60 seconds, so a caller must check all three fields
 * afterwards: all still null means a timeout or a wake-up without a result.
 */
package com.amazon.A3L.messaging.ADM;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.sentry.android.core.SentryLogcatAdapter;

public class EventReceiver extends BroadcastReceiver {
  /**
   * Upper bound for awaitAction, in milliseconds: 60 seconds. After it the waiter returns whether
   * or not any field was set.
   */
  private static final long TIMEOUT_MS = 60000;
  /**
   * The result fields are set on the broadcast thread before onReceive enters the monitor to
   * notify, so a waiter that wakes by reacquiring the monitor sees the values.
   */
  private String registrationToken;
  private String error;
  private String topic;

  public void setError(String error){
    this.error=error;
  }

  public void setRegistrationToken(String registrationToken) {
    this.registrationToken = registrationToken;
  }

  public void setTopic(String topic){
    this.topic = topic;
  }

  public String getRegistrationToken() {
    return this.registrationToken;
  }

  public String getError() {
    return this.error;
  }

  public String getTopic() {
    return this.topic;
  }

  public EventReceiver() {
    // Public no-args constructor, used by ADMMessagingHelper.
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // only registration intents with extras are handled
    if(null!=intent && null!=intent.getExtras()) {
      if ("com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {
        // The presence of the extra, whatever its value, marks a topic subscription or
        // unsubscription event.
        if(intent.hasExtra("Subscription")){
          handleTopicSubscriptionEvent(intent);
        }
        else {
          handleRegistrationEvent(intent);
        }
      }
    }

    // Only an ordered broadcast carries a result code back to its sender, so the code is set only
    // in that case.
    if(isOrderedBroadcast()) {
      setResultCode(Activity.RESULT_OK);
    }
    // Runs for every broadcast, handled or not, so a waiter can wake with all three fields still
    // null. Because the caller of awaitADMAnswer holds this lock from the request until wait
    // releases it, this block cannot run before the waiter starts waiting.
    synchronized (this)
    {
      notifyAll();
    }
  }

  /**
   * Checks keys in a fixed order: "error" wins over "registration_id". For example, an intent
   * carrying both stores only the error and leaves the token null.
   */
  private void handleRegistrationEvent(Intent intent) {
    if(intent.getExtras().containsKey("error")){
      handleADMError(intent, "DeviceRegistration");
    }
    else if(intent.getExtras().containsKey("registration_id")){
      setRegistrationToken(intent.getStringExtra("registration_id"));
    }
    else {
      //unknown intent
      String placeHolderError = "SERVICE_NOT_AVAILABLE";
      setError(placeHolderError);
      SentryLogcatAdapter.e("DeviceRegistration", String.format("ADM Error %s ", placeHolderError));
    }
  }

  private void handleTopicSubscriptionEvent(Intent intent) {
    final String logTag;
    if (intent.getBooleanExtra("Subscription", true)) {
      // Subscription is false for an unsubscription event
      logTag = "SubscribeToTopic";
    } else {
      logTag = "UnsubscribeFromTopic";
    }

    if (intent.getExtras().containsKey("error")) {
      handleADMError(intent, logTag);
    } else if (intent.getExtras().containsKey("topic")) {
      setTopic(intent.getStringExtra("topic"));
    } else {
      // unknown intent
      String placeHolderError = "SERVICE_NOT_AVAILABLE";
      setError(placeHolderError);
      SentryLogcatAdapter.e(logTag, String.format("ADM Error %s ", placeHolderError));
    }
  }

  /**
   * The error code is stored whether or not a description comes with it. Without
   * "error_description" nothing is logged.
   */
  private void handleADMError(final Intent intent, final String logTag) {
    String error = intent.getExtras().getString("error");

    if(intent.hasExtra("error_description")){
      String errorDescription = intent.getStringExtra("error_description");
      SentryLogcatAdapter.e(logTag, String.format("ADM Error %s - %s", error, errorDescription));
    }
    setError(error);
  }

  /**
   * Returns on notify, on timeout or on a spurious wake-up without saying which, so callers must
   * read the fields to learn the outcome.
   */
  public void awaitAction() throws InterruptedException {
    synchronized (this) {
      wait(TIMEOUT_MS);
    }
  }
}
