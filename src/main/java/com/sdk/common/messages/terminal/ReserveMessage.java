package com.sdk.common.messages.terminal;

/**
 * Adds no fields; a copy carries only the four base fields.
 */
public class ReserveMessage extends TerminalMessage {

    public ReserveMessage() {

    }

    public ReserveMessage(ReserveMessage message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new ReserveMessage(this);
    }

}
