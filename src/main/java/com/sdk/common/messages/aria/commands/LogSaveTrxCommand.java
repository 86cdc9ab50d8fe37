/*
 * Stores one transaction's DATA map in the offline log. KeyValueEntry.fromMap turns the map into
 * rows, which go into the log DAO in a single insertAll call. A step with no DATA map gets
 * ERROR_INVALID_ARG and writes nothing.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.DataCommandDetails;
import com.sdk.common.messages.aria.entities.KeyValueEntry;
import com.sdk.common.messages.terminal.LogSaveTrxMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.services.DatabaseService;

/**
 * LOG_SAVE_TRX: writes one offline transaction (its DATA fields, grouped under TR_ID) into the
 * offline log. A step without DATA is an invalid argument.
 */
public class LogSaveTrxCommand extends AriaCommand<DataCommandDetails> {

    public LogSaveTrxCommand(LogSaveTrxCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        TerminalMessage message = new LogSaveTrxMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Only null is rejected; an empty map still goes on to fromMap and insertAll.
        if (details.getData() == null) {
            message.setErrorCode(ErrorCode.Code.ERROR_INVALID_ARG.code());
            return message;
        }
        // If the insert throws, the exception leaves execute and OK is never set.
        DatabaseService.getInstance().getService().getLogTrxDao().insertAll(KeyValueEntry.fromMap(details.getData()));
        message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new LogSaveTrxCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }
}
