package com.sdk.common.processing.events;

/**
 * Posted when the payment logic starts (true) or stops (false) processing.
 */
public class ProcessingStateEvent {
    private final boolean processing;

    public ProcessingStateEvent(boolean processing) {
        this.processing = processing;
    }
}
