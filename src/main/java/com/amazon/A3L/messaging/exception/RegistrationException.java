package com.amazon.A3L.messaging.exception;

/**
 * A failed device registration, handed to the init callback or to a failed token task.
 */
public class RegistrationException extends Exception {
    public RegistrationException(final String message) {
        super(message);
    }
}
