package com.sdk.common.messages.terminal;

/**
 * No own fields. copy() returns a SignalMessage, so the concrete type survives copying.
 */
public class SignalMessage extends TerminalMessage {

    //region constructors

    public SignalMessage() {}

    public SignalMessage(final SignalMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new SignalMessage(this);
    }

    //endregion
}
