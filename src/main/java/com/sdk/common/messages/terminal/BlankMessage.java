package com.sdk.common.messages.terminal;

/**
 * Adds no state. The copy constructor copies only what TerminalMessage holds.
 */
public class BlankMessage extends TerminalMessage {

    //region constructors

    public BlankMessage() {}

    public BlankMessage(final BlankMessage other) {
        super(other);
    }

    //endregion 

    //region methods

    @Override
    public TerminalMessage copy() {
        return new BlankMessage(this);
    }

    //endregion
}
