/*
 * A terminal message with no fields of its own; copy() returns a new instance that the copy
 * constructor builds from this one.
 */
package com.sdk.common.messages.terminal;

public class DecryptMessage extends TerminalMessage {

    //region constructors

    public DecryptMessage() {}

    public DecryptMessage(final DecryptMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new DecryptMessage(this);
    }

    //endregion
}
