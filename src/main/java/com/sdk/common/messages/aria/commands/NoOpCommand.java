/*
 * Answers a NO_OP request at once with an OK NoDataMessage carrying the request's command id and
 * the terminal serial number; it opens no form and, not being an ActivityCommand, does not make
 * run wait for an activity.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.MinimalCommandDetails;
import com.sdk.common.messages.terminal.NoDataMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

/**No operation. */
public class NoOpCommand extends AriaCommand<MinimalCommandDetails> {

    public NoOpCommand(AriaCommand commandThis) {
        super(commandThis);
    }

    public NoOpCommand() {
    }

    /**
     * details must be non-null here, since the command id is read from it.
     */
    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        final TerminalMessage response = new NoDataMessage();
        response.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        return response;
    }

    @Override
    public AriaCommand copy() {
        return new NoOpCommand(this);
    }

    /**
     * Zero is the base value for getTimeoutMillis; a numeric opTimeout in details still overrides
     * it, e.g. "2" gives 2000.
     */
    @Override
    public long getTimeout() {
        return 0;
    }
}
