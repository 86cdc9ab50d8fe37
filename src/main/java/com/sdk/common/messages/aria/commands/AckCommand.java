/*
 * Answers an acknowledgement command with the offline log read from the database, wrapped in an
 * UploadOfflineLogMessage stamped with the command id and the terminal serial number; the reply
 * always reports success.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.ResetCommandDetails;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.messages.terminal.UploadOfflineLogMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class AckCommand extends AriaCommand<ResetCommandDetails> {

    public AckCommand(AriaCommand ackCommand) {
        super(ackCommand);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext ctx) {
        // Empty fallback, kept when loading throws CryptoDeviceException, so a reply is still
        // returned.
        TerminalMessage response = new UploadOfflineLogMessage();

        try {
            response = UploadOfflineLogMessage.loadFromDatabase();
            response.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        } catch (CryptoDeviceException e) {

        }

        // Set again outside the try so the fallback message also reports success.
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
    public AckCommand copy() {
        return new AckCommand(this);
    }
}
