/*
 * Saves the receipt number from the details into ReceiptPreferences, using the application context
 * held by the state router's global manager. It then replies with a ReceiptClearMessage carrying
 * the command id, the terminal serial and an OK code.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.ReceiptNumberCommandDetails;
import com.sdk.common.messages.terminal.ReceiptClearMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.utils.database.preferences.recept.ReceiptPreferences;

public class ReceiptClearCommand extends AriaCommand<ReceiptNumberCommandDetails> {

    public ReceiptClearCommand(final AriaCommand command) {
        super(command);
    }

    @Override
    public TerminalMessage execute(
            final StateRouter stateRouter,
            final CommandExecutorTransactionContext context
    ) {
        Context appContext = stateRouter.getGlobalManager().getContextHolder().getContext();
        // The save runs before the reply is built, so an exception here means no message is
        // returned.
        ReceiptPreferences.getInstance().saveReceiptNo(appContext, getDetails().getReceiptNo());

        TerminalMessage message = new ReceiptClearMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        return message;
    }

    @Override
    public ReceiptClearCommand copy() {
        return new ReceiptClearCommand(this);
    }

    @Override
    public long getTimeout() {
        // 300000 milliseconds, five minutes.
        final int fiveMinutes = 300000;
        return fiveMinutes;
    }
}
