package com.sdk.common.messages.terminal;

/**
 * No fields of its own. All copied state comes from TerminalMessage.
 */
public class StubMessage extends TerminalMessage {

    //region constructors

    public StubMessage() {}

    public StubMessage(final StubMessage other) {
        super(other);
    }

    //endregion 

    //region methods

    @Override
    public TerminalMessage copy() {
        return new StubMessage(this);
    }

    //endregion
}
