package com.sdk.common.messages.terminal;

/**
 * Message type with no fields of its own. All of its state lives in TerminalMessage.
 */
public class SimpleMessage extends TerminalMessage {

    //region constructors

    public SimpleMessage() {}

    public SimpleMessage(final SimpleMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new SimpleMessage(this);
    }

    //endregion
}
