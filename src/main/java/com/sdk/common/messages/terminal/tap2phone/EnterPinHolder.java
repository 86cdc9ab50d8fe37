/*
 * Wraps an EnterPinMessage built from one PIN block, accepts a later error code, and returns the
 * same instance from getMessage.
 */
package com.sdk.common.messages.terminal.tap2phone;

import com.sdk.common.messages.terminal.EnterPinMessage;

public class EnterPinHolder {
    private EnterPinMessage message;

    public EnterPinHolder(String pinblock) {
        this.message = new EnterPinMessage(pinblock);
    }

    public void setErrorCode(String code) {
        message.setErrorCode(code);
    }

    public EnterPinMessage getMessage() {
        return message;
    }
}
