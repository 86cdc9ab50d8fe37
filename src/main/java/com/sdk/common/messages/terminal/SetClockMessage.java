/*
 * A terminal message with no added fields; copy() returns a new instance that the copy constructor
 * builds from this one.
 */
package com.sdk.common.messages.terminal;

public class SetClockMessage extends TerminalMessage {

    //region constructors

    public SetClockMessage() {}

    public SetClockMessage(final SetClockMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new SetClockMessage(this);
    }

    //endregion
}
