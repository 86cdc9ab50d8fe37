package com.sdk.common.processing.events;

import com.sdk.common.messages.aria.commands.EcrCommand;

/**
 * A request from the cash register; a null command clears the ECR context.
 */
public class IdleEvent {
    private final EcrCommand ecrCommand;

    public IdleEvent(EcrCommand ecrCommand) {
        this.ecrCommand = ecrCommand;
    }

    public EcrCommand getEcrCommand() {
        return ecrCommand;
    }
}
