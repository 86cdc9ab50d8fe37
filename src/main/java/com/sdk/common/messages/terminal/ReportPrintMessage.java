package com.sdk.common.messages.terminal;

/**
 * No fields beyond TerminalMessage. copy() returns a ReportPrintMessage, not the base type.
 */
public class ReportPrintMessage extends TerminalMessage {

    //region constructors

    public ReportPrintMessage() {}

    public ReportPrintMessage(final ReportPrintMessage other) {
        super(other);
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ReportPrintMessage(this);
    }

    //endregion
}
