package com.sdk.common.messages.terminal;

/**
 * Adds no fields; a copy carries only the four base fields.
 */
public class PlaceholderMessageB extends PinPad {

    public PlaceholderMessageB() {

    }

    public PlaceholderMessageB(PlaceholderMessageB message) {
        super(message);
    }

    @Override
    public PinPad copy() {
        return new PlaceholderMessageB(this);
    }

}
