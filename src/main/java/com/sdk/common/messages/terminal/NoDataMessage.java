package com.sdk.common.messages.terminal;

/**
 * No own fields. The copy constructor defers entirely to TerminalMessage's copy constructor.
 */
public class NoDataMessage extends TerminalMessage {

    //region constructors

    public NoDataMessage() {}

    public NoDataMessage(final NoDataMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new NoDataMessage(this);
    }

    //endregion
}
