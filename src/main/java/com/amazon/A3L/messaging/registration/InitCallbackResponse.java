package com.amazon.A3L.messaging.registration;

/**
 * Outcome of a device registration: status "SUCCESS" with the registration id, or "FAIL" with a
 * message and the exception.
 */
public class InitCallbackResponse {
    private final String status;
    private final String responseMessage;
    private final Exception exception;
    private final String registrationId;

    public InitCallbackResponse(final String status, final String responseMessage, final Exception exception,
            final String registrationId) {
        this.status = status;
        this.responseMessage = responseMessage;
        this.exception = exception;
        this.registrationId = registrationId;
    }

    public String getStatus() {
        return status;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Exception getException() {
        return exception;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
