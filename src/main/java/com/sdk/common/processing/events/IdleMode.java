package com.sdk.common.processing.events;

/**
 * Sets how the message processor idles: INTENT waits for an operation, NO_INTENT keeps going.
 */
public class IdleMode {
    public enum Mode {
        INTENT,
        NO_INTENT
    }

    private final Mode mode;

    public IdleMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }
}
