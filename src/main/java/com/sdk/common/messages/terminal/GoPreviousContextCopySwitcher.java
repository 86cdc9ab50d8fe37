/*
 * Subtype of GoPreviousContextSwitcher with no added state; copy() keeps this subtype, while
 * toString is inherited and prints GoPreviousContextSwitcher().
 */
package com.sdk.common.messages.terminal;

public class GoPreviousContextCopySwitcher extends GoPreviousContextSwitcher {
    public GoPreviousContextCopySwitcher() {
    }
    public GoPreviousContextCopySwitcher(GoPreviousContextCopySwitcher message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new GoPreviousContextCopySwitcher(this);
    }
}
