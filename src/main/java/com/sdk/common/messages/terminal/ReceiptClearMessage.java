/*
 * A terminal message with no added fields; copy() returns a new instance that the copy constructor
 * builds from this one.
 */
package com.sdk.common.messages.terminal;

public class ReceiptClearMessage extends TerminalMessage {

    //region constructors

    public ReceiptClearMessage() {}

    public ReceiptClearMessage(final ReceiptClearMessage other) {
        super(other);
    }

    //endregion 

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ReceiptClearMessage(this);
    }

    //endregion
}
