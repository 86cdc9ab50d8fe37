/*
 * Field-less terminal message whose copy() builds a new LogSaveTrxMessage through the copy
 * constructor.
 */
package com.sdk.common.messages.terminal;

public class LogSaveTrxMessage extends TerminalMessage {

    public LogSaveTrxMessage() {

    }

    public LogSaveTrxMessage(LogSaveTrxMessage message) {
        super(message);
    }

    @Override
    public TerminalMessage copy() {
        return new LogSaveTrxMessage(this);
    }

}
