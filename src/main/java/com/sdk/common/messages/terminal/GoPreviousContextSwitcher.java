package com.sdk.common.messages.terminal;

/**
 * Adds no fields; toString prints only the class name, not the base fields.
 */
public class GoPreviousContextSwitcher extends PinPad {

    public GoPreviousContextSwitcher() {
    }

    public GoPreviousContextSwitcher(GoPreviousContextSwitcher message) {
        super(message);
    }

    @Override
    public PinPad copy() {
        return new GoPreviousContextSwitcher(this);
    }

    @Override
    public String toString() {
        return "GoPreviousContextSwitcher()";
    }
}
