/*
 * A terminal message with no added fields; copy() goes through the copy constructor, and
 * toString() returns the fixed text "EmptyMessage()" with no inherited state in it.
 */
package com.sdk.common.messages.terminal;

public class EmptyMessage extends TerminalMessage {

    //region constructors

    public EmptyMessage(final EmptyMessage other) {
        super(other);
    }

    public EmptyMessage() {}

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new EmptyMessage(this);
    }

    @Override
    public String toString() {
        return "EmptyMessage()";
    }

    //endregion
}
