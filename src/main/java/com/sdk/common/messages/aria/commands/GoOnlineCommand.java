/*
 * Answers GO_ONLINE with a reply that holds only the command id, the terminal serial and ERROR_OK.
 * execute reads nothing from the router or the transaction context and changes no state.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.FlowStepCommandDetails;
import com.sdk.common.messages.terminal.GoOnlineMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

/**
 * GO_ONLINE: leaves the offline flow. The message processor keeps the flow's context, saves the
 * endpoint and sends a new init.
 */
public class GoOnlineCommand extends AriaCommand<FlowStepCommandDetails> {

    public GoOnlineCommand() {
    }

    /**
     * copy() uses this to make a new instance from this one.
     */
    public GoOnlineCommand(GoOnlineCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        GoOnlineMessage message = new GoOnlineMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Always OK, since no step of execute can fail.
        message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new GoOnlineCommand(this);
    }

    @Override
    public long getTimeout() {
        // Returns 0, as FinishCommand does, rather than a TimeoutConstants value.
        return 0;
    }
}
