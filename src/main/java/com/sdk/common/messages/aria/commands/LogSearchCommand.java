/*
 * Looks up a logged transaction by one field and returns every field of that transaction as SetVar
 * entries. execute scans all log entries named PARAM and takes the first whose value equals VALUE.
 * It then loads all entries that share that entry's transaction id. The error code starts as
 * ERROR_PROCESSING and becomes OK only on a match.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.ParamValueDetails;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;
import com.sdk.common.messages.aria.entities.KeyValueEntry;
import com.sdk.common.messages.terminal.SetVarsMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogTrxDao;

import java.util.ArrayList;
import java.util.List;

/**
 * LOG_SEARCH: finds the first logged transaction whose field PARAM holds VALUE and answers with
 * all of its fields as variables. No match is ERROR_PROCESSING.
 */
public class LogSearchCommand extends AriaCommand<ParamValueDetails> {

    public LogSearchCommand(LogSearchCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        SetVarsMessage message = new SetVarsMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Preset so that finding no entries, or no matching value, leaves the reply as
        // ERROR_PROCESSING.
        message.setErrorCode(ErrorCode.Code.ERROR_PROCESSING.code());

        LogTrxDao logTrxDao = DatabaseService.getInstance().getService().getLogTrxDao();
        for (KeyValueEntry entry : logTrxDao.findAllByName(details.getParam())) {
            // Entries with a null value are skipped. A null VALUE in the details never matches,
            // because equals(null) is false.
            if (entry.getFieldValue() != null && entry.getFieldValue().equals(details.getValue())) {
                List<SetVar> setVars = new ArrayList<>();
                // Example: PARAM RRN with VALUE 123456 matches an entry of transaction 5, so every
                // field stored under transaction 5 is returned as a name and value pair.
                for (KeyValueEntry field : logTrxDao.findByTransactionId(entry.getTrxId())) {
                    setVars.add(new SetVar(field.getFieldName(), field.getFieldValue()));
                }
                message.setSetVars(setVars);
                message.addSetVars(setVars);
                message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
                // Stops at the first match in the order the DAO returns entries, so later
                // transactions with the same value are not returned.
                break;
            }
        }
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new LogSearchCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }
}
