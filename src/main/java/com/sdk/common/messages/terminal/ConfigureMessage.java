/*
 * A terminal message with no added fields; copy() returns a new ConfigureMessage made by passing
 * this to the copy constructor.
 */
package com.sdk.common.messages.terminal;

public class ConfigureMessage extends TerminalMessage {

    //region constructors

    public ConfigureMessage() {}

    public ConfigureMessage(final ConfigureMessage other) {
        super(other);
    }

    //endregion 

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ConfigureMessage(this);
    }

    //endregion
}
