package com.sdk.common.messages.terminal;

/**
 * Adds no fields; a copy carries only the four base fields.
 */
public class ReserveMessage extends PinPad {

    public ReserveMessage() {

    }

    public ReserveMessage(ReserveMessage message) {
        super(message);
    }

    @Override
    public PinPad copy() {
        return new ReserveMessage(this);
    }

}
