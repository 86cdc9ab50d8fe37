package com.sdk.common.processing.events;

/**
 * Switches the message processor on or off.
 */
public class ProcessorStateEvent {
    private final boolean running;

    public ProcessorStateEvent(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }
}
