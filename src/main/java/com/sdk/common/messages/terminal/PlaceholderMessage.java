package com.sdk.common.messages.terminal;

/**
 * Adds no fields; a copy carries only the four base fields.
 */
public class PlaceholderMessage extends TerminalMessage {

    public PlaceholderMessage() {

    }

    public PlaceholderMessage(PlaceholderMessage message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new PlaceholderMessage(this);
    }

}
