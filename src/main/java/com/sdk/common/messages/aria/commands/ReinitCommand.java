package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.MinimalCommandDetails;
import com.sdk.common.messages.terminal.ReinitMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

/**
 * REINIT: the host asks for a new init. The reply is the resetting switcher, which the message
 * processor replaces with a fresh InitMessage in the online context.
 */
public class ReinitCommand extends AriaCommand<MinimalCommandDetails> {

    public ReinitCommand() {
    }

    public ReinitCommand(ReinitCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        TerminalMessage message = new ReinitMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new ReinitCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }
}
