package com.sdk.common.messages.terminal;

/**
 * No own fields. copy() returns a CheckFilesMessage, so the concrete type survives copying.
 */
public class CheckFilesMessage extends TerminalMessage {

    //region constructors

    public CheckFilesMessage() {}

    public CheckFilesMessage(final CheckFilesMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new CheckFilesMessage(this);
    }

    //endregion
}
