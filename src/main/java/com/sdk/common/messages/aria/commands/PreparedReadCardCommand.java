package com.sdk.common.messages.aria.commands;

import com.sdk.common.messages.aria.common.AriaCommand;

/**
 * A READ_CARD step of a stored (offline) flow, prepared by the flow handler: it reads for the
 * offline flow, so the clear PAN stays with the message for the flow's own steps.
 */
public class PreparedReadCardCommand extends ReadCardCommand {

    public PreparedReadCardCommand(ReadCardCommand command) {
        super(command);
    }

    @Override
    protected Flow getFlow() {
        return Flow.FLOW_OFFLINE;
    }

    @Override
    public AriaCommand copy() {
        return new PreparedReadCardCommand(this);
    }
}
