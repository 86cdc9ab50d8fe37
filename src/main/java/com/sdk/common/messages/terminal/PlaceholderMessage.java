package com.sdk.common.messages.terminal;

/**
 * Adds no fields; a copy carries only the four base fields.
 */
public class PlaceholderMessage extends PinPad {

    public PlaceholderMessage() {

    }

    public PlaceholderMessage(PlaceholderMessage message) {
        super(message);
    }

    @Override
    public PinPad copy() {
        return new PlaceholderMessage(this);
    }

}
