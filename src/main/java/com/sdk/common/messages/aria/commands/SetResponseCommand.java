/*
 * Answers with the offline transactions loaded from the database, selected by the details' from
 * value, in an UploadOfflineTrxMessage stamped with the command id, the terminal serial number, a
 * success code and the same from value.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.SourceCommandDetails;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.messages.terminal.UploadOfflineTrxMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class SetResponseCommand extends AriaCommand<SourceCommandDetails> {

    public SetResponseCommand(AriaCommand setResponseCommand) {
        super(setResponseCommand);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext ctx) {
        UploadOfflineTrxMessage response;
        // The from value that selects the loaded data is also copied into the reply below.
        response = UploadOfflineTrxMessage.loadFromDatabase(getDetails().getFrom());
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        response.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        response.setFrom(details.getFrom());
        return response;
    }

    @Override
    public long getTimeout() {
        // 300000 ms, five minutes.
        return 300000L;
    }

    @Override
    public SetResponseCommand copy() {
        // Copy goes through the AriaCommand copy constructor; the class keeps no fields of its
        // own.
        return new SetResponseCommand(this);
    }
}
