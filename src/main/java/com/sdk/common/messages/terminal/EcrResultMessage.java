/*
 * Terminal message with no fields of its own; copy() clones it through the copy constructor and
 * keeps its runtime type.
 */
package com.sdk.common.messages.terminal;

public class EcrResultMessage extends TerminalMessage {

    public EcrResultMessage() {

    }

    public EcrResultMessage(EcrResultMessage message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new EcrResultMessage(this);
    }

}
