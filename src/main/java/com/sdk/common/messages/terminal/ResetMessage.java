/*
 * A reset message with no added fields. Its copy constructor copies commandId, errorCode, MAC and
 * terminalSN one by one and does not pass the source to super.
 */
package com.sdk.common.messages.terminal;

public class ResetMessage extends TerminalMessage {

    //region constructors

    public ResetMessage() {}

    public ResetMessage(final ResetMessage resetMessage) {
        // A null source leaves the instance as the no-argument constructor would.
        if (resetMessage == null) {
            return;
        }
        this.commandId    = resetMessage.commandId;
        this.errorCode    = resetMessage.errorCode;
        this.MAC          = resetMessage.MAC;
        this.terminalSN   = resetMessage.terminalSN;
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ResetMessage(this);
    }

    //endregion
}
