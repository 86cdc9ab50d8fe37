/*
 * Field-less terminal message, extended by GoPreviousContextCopySwitcher; toString prints fixed
 * text because there is no state to show.
 */
package com.sdk.common.messages.terminal;

public class GoPreviousContextSwitcher extends TerminalMessage {

    public GoPreviousContextSwitcher() {
    }

    public GoPreviousContextSwitcher(GoPreviousContextSwitcher message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new GoPreviousContextSwitcher(this);
    }

    @Override
    public String toString() {
        return "GoPreviousContextSwitcher()";
    }
}
