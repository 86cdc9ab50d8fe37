/*
 * Wraps one host command, fixed at construction, so it can be posted to the command processor.
 */
package com.sdk.common.processing.events;

import com.sdk.common.messages.aria.common.AriaCommand;

/**
 * A host command for the command processor.
 */
public class ProcessorCommandEvent {
    private final AriaCommand command;

    public ProcessorCommandEvent(AriaCommand command) {
        this.command = command;
    }

    public AriaCommand getCommand() {
        return command;
    }
}
