package com.sdk.common.messages.terminal;

/**
 * No fields beyond TerminalMessage. copy() returns a PlainMessage, not the base type.
 */
public class PlainMessage extends TerminalMessage {

    //region constructors

    public PlainMessage() {}

    public PlainMessage(final PlainMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new PlainMessage(this);
    }

    //endregion
}
