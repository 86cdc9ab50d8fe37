package com.sdk.common.processing.events;

/**
 * Posted when the init logic failed.
 */
public class InitFailedEvent {
    private final Throwable cause;

    public InitFailedEvent(Throwable cause) {
        this.cause = cause;
    }
}
