/*
 * A terminal message with no added fields; copy() returns a new instance that the copy constructor
 * builds from this one.
 */
package com.sdk.common.messages.terminal;

public class StopListCheckMessage extends TerminalMessage {

    //region constructors

    public StopListCheckMessage() {}

    public StopListCheckMessage(final StopListCheckMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new StopListCheckMessage(this);
    }

    //endregion
}
