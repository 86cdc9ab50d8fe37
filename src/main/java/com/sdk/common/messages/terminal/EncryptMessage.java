/*
 * Field-less terminal message whose copy() returns a new EncryptMessage built through the copy
 * constructor, which only delegates to TerminalMessage.
 */
package com.sdk.common.messages.terminal;

public class EncryptMessage extends TerminalMessage {

    public EncryptMessage() {

    }

    public EncryptMessage(EncryptMessage message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new EncryptMessage(this);
    }

}
