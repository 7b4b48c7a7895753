package com.amazon.A3L.messaging.exception;

/**
 * Thrown when the app's A3L configuration is missing or wrong, such as the com.a3l.clsName
 * meta-data or a message's platform tag.
 */
public class InvalidConfigException extends RuntimeException {
    public InvalidConfigException(final String message) {
        super(message);
    }
}
