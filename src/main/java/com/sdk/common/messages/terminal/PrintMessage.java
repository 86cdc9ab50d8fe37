package com.sdk.common.messages.terminal;

/**
 * No fields of its own. toString prints only the type name and leaves out inherited state.
 */
public class PrintMessage extends TerminalMessage {

    //region constructors

    public PrintMessage(final PrintMessage other) {
        super(other);
    }

    public PrintMessage() {}

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new PrintMessage(this);
    }

    @Override
    public String toString() {
        return "PrintMessage()";
    }

    //endregion
}
