package com.sdk.common.messages.terminal;

/**
 * No fields of its own. All copied state comes from TerminalMessage.
 */
public class HollowMessage extends TerminalMessage {

    //region constructors

    public HollowMessage() {}

    public HollowMessage(final HollowMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new HollowMessage(this);
    }

    //endregion
}
