package com.sdk.common.processing.events;

import com.sdk.common.messages.aria.common.AriaCommand;

/**
 * A host command for the ECR processor.
 */
public class CommandEvent {
    private final AriaCommand command;

    public CommandEvent(AriaCommand command) {
        this.command = command;
    }

    public AriaCommand getCommand() {
        return command;
    }
}
