package com.sdk.common.messages.terminal;

/**
 * Adds no fields to GoOnlineMessageSwitcher. Copying delegates everything to that class's copy
 * constructor.
 */
public class BareSwitcherMessage extends GoOnlineMessageSwitcher {

    //region constructors

    public BareSwitcherMessage(final BareSwitcherMessage other) {
        super(other);
    }

    public BareSwitcherMessage() {}
    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new BareSwitcherMessage(this);
    }

    //endregion
}
