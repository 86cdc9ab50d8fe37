/*
 * A terminal message with no added fields. copy() goes through the copy constructor, and
 * toString() returns the constant "SetLocaleMessage()".
 */
package com.sdk.common.messages.terminal;

public class SetLocaleMessage extends TerminalMessage {

    //region constructors

    public SetLocaleMessage() {}

    public SetLocaleMessage(final SetLocaleMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new SetLocaleMessage(this);
    }

    @Override
    public String toString() {
        return "SetLocaleMessage()";
    }

    //endregion
}
