/*
 * A GoOnlineMessageSwitcher subtype with no fields of its own; copy() builds a new instance by
 * passing this to the copy constructor.
 */
package com.sdk.common.messages.terminal;

public class ReinitMessage extends GoOnlineMessageSwitcher {

    //region constructors

    public ReinitMessage(final ReinitMessage other) {
        super(other);
    }

    public ReinitMessage() {}
    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ReinitMessage(this);
    }

    //endregion
}
