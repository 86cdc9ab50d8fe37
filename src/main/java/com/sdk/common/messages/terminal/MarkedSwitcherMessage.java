/*
 * Field-less terminal message implementing TerminalMarker; copy() returns a MarkedSwitcherMessage,
 * so a copy still passes instanceof TerminalMarker checks.
 */
package com.sdk.common.messages.terminal;

public class MarkedSwitcherMessage extends TerminalMessage implements TerminalMarker {

    public MarkedSwitcherMessage() {

    }

    public MarkedSwitcherMessage(MarkedSwitcherMessage message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new MarkedSwitcherMessage(this);
    }
}
