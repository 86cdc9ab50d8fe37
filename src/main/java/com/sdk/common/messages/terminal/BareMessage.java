package com.sdk.common.messages.terminal;

/**
 * No fields of its own. copy() only preserves the runtime type.
 */
public class BareMessage extends TerminalMessage {

    //region constructors

    public BareMessage() {}

    public BareMessage(final BareMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new BareMessage(this);
    }

    //endregion
}
