package com.sdk.common.processing.events;

import com.sdk.common.messages.terminal.TerminalMessage;

/**
 * A terminal message to send to the host; null asks the message processor for a new init.
 */
public class ResponseEvent {
    private final TerminalMessage message;

    public ResponseEvent(TerminalMessage message) {
        this.message = message;
    }

    public TerminalMessage getMessage() {
        return message;
    }
}
