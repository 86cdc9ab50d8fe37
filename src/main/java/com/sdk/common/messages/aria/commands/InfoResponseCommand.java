/*
 * Replies to an info request by echoing the command's details in an ExecFlowMessage, stamped with
 * the command id, the terminal serial number and a success code; nothing else is read or changed.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.messages.terminal.ExecFlowMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class InfoResponseCommand extends AriaCommand<ExecFlowCommandDetails> {

    public InfoResponseCommand(AriaCommand infoResponseCommand) {
        super(infoResponseCommand);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext ctx) {
        ExecFlowMessage response = new ExecFlowMessage();
        response.setDetails(getDetails());
        response.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        return response;
    }

    @Override
    public long getTimeout() {
        // 300000 ms, that is five minutes.
        return 300000L;
    }

    @Override
    public InfoResponseCommand copy() {
        // Copy built through the AriaCommand copy constructor, with no state of its own to carry.
        return new InfoResponseCommand(this);
    }
}
