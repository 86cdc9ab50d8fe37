/*
 * Subtype of GoOnlineMessageSwitcher whose copy() keeps the GoOnlineMessage type; its toString is
 * inherited and prints GoOnlineMessageSwitcher().
 */
package com.sdk.common.messages.terminal;

public class GoOnlineMessage extends GoOnlineMessageSwitcher {

    public GoOnlineMessage() {
    }

    public GoOnlineMessage(GoOnlineMessage model) {
        super(model);
    }

    @Override
    public TerminalMessage copy() {
        return new GoOnlineMessage(this);
    }


}
