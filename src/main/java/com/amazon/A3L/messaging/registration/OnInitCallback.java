package com.amazon.A3L.messaging.registration;

/**
 * Told the outcome of a device registration.
 */
public interface OnInitCallback {
    void onReady(InitCallbackResponse initCallbackResponse);
}
