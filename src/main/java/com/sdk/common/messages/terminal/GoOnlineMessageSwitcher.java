/*
 * Field-less terminal message that is also the parent of GoOnlineMessage.
 */
package com.sdk.common.messages.terminal;

public class GoOnlineMessageSwitcher extends TerminalMessage {

    public GoOnlineMessageSwitcher() {
    }

    public GoOnlineMessageSwitcher(GoOnlineMessageSwitcher model) {
        super(model);
    }

    /**
     * Subclasses need their own copy() override, otherwise copying one would yield a plain
     * GoOnlineMessageSwitcher and lose its type.
     */
    @Override
    public TerminalMessage copy() {
        return new GoOnlineMessageSwitcher(this);
    }

    @Override
    public String toString() {
        return "GoOnlineMessageSwitcher()";
    }
}
