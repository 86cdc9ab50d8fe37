/*
 * Field-less terminal message whose hasError always returns false, whatever state the inherited
 * TerminalMessage holds.
 */
package com.sdk.common.messages.terminal;

public class SuccessMessage extends TerminalMessage {
    public SuccessMessage() {

    }

    public SuccessMessage(SuccessMessage message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new SuccessMessage(this);
    }

    @Override
    public boolean hasError() {
        return false;
    }
}
