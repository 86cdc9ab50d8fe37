/*
 * Answers an encrypt request by pairing the details' variable name with the details' data in a
 * SetVar and attaching it to an EncryptMessage that carries the command id, terminal serial and an
 * OK code.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.SetDataVariableCommandDetails;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;
import com.sdk.common.messages.terminal.EncryptMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class EncryptCommand
        extends AriaCommand<SetDataVariableCommandDetails> {

    public EncryptCommand(final AriaCommand command) {
        super(command);
    }

    public EncryptCommand() {
    }

    @Override
    public TerminalMessage execute(
            final StateRouter stateRouter,
            final CommandExecutorTransactionContext context
    ) {
        final TerminalMessage response = new EncryptMessage();
        // The OK code is set up front and nothing in execute changes it.
        response.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());


        String valueToEncrypt = getDetails().getData();
        // The data is passed into the SetVar exactly as it came in the details.
        final SetVar sVar = new SetVar(getDetails().getVariable(), valueToEncrypt);

        ((EncryptMessage) response).addSetVar(sVar);
        return response;
    }

    @Override
    public EncryptCommand copy() {
        return new EncryptCommand(this);
    }

    @Override
    public long getTimeout() {
        // 300000 milliseconds is 5 * 60 * 1000, five minutes.
        final int fiveMinutes = 300000;
        return fiveMinutes;
    }

    /**
     * Local error code for this command; code() yields module value * 1000 + 1.
     */
    enum EncryptErrorCode implements ErrorCode {
        ENCRYPT_IS_NOT_SUCCESS(1);

        private final int code;

        EncryptErrorCode(final int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_ENCRYPT;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
