package com.sdk.common.messages.terminal;

/**
 * Carries nothing beyond the inherited TerminalMessage fields. copy() keeps the runtime type.
 */
public class NoPayloadMessage extends TerminalMessage {

    //region constructors

    public NoPayloadMessage() {}

    public NoPayloadMessage(final NoPayloadMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new NoPayloadMessage(this);
    }

    //endregion
}
