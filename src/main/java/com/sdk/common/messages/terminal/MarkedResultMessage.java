/*
 * Field-less terminal message tagged with TerminalMarker, so instanceof TerminalMarker checks
 * match it; copy() keeps both the type and the tag.
 */
package com.sdk.common.messages.terminal;

public class MarkedResultMessage extends TerminalMessage implements TerminalMarker {

    public MarkedResultMessage() {

    }

    public MarkedResultMessage(MarkedResultMessage message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new MarkedResultMessage(this);
    }
}
