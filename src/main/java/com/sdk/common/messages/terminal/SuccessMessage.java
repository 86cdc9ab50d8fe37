package com.sdk.common.messages.terminal;

public class SuccessMessage extends PinPad {
    public SuccessMessage() {

    }

    public SuccessMessage(SuccessMessage message) {
        super(message);
    }

    @Override
    public PinPad copy() {
        return new SuccessMessage(this);
    }

    /**
     * Always reports success, whatever errorCode holds, even null.
     */
    @Override
    public boolean hasError() {
        return false;
    }
}
