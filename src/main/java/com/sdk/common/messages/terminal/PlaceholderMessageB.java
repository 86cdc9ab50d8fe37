package com.sdk.common.messages.terminal;

/**
 * Adds no fields; a copy carries only the four base fields.
 */
public class PlaceholderMessageB extends TerminalMessage {

    public PlaceholderMessageB() {

    }

    public PlaceholderMessageB(PlaceholderMessageB message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new PlaceholderMessageB(this);
    }

}
