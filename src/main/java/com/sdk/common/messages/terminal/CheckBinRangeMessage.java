/*
 * A terminal message type with no fields of its own; copy() returns a new instance that the copy
 * constructor builds from this one.
 */
package com.sdk.common.messages.terminal;

public class CheckBinRangeMessage extends TerminalMessage {

    //region constructors

    public CheckBinRangeMessage() {}

    public CheckBinRangeMessage(final CheckBinRangeMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new CheckBinRangeMessage(this);
    }

    //endregion
}
