package com.amazon.A3L.messaging.exception;

/**
 * Thrown when neither ADM nor FCM is available on the device.
 */
public class PlatformNotSupportedException extends RuntimeException {
    public PlatformNotSupportedException(final String message) {
        super(message);
    }
}
