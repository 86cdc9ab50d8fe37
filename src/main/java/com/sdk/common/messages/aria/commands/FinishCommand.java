/*
 * Builds the FINISH reply for the end step of a host flow. execute copies the command id and step
 * id from the details, adds the terminal serial and the printer's paper state, and always answers
 * ERROR_OK. Nothing else is changed here. copy() and the copy constructor let the command be
 * duplicated.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.SetFlowStepCommandDetails;
import com.sdk.common.messages.terminal.FinishMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

/**
 * FINISH: the end of an online-bound flow. The reply names the last step and the paper state; the
 * message processor adds the flow's variables and switches back online.
 */
public class FinishCommand extends AriaCommand<SetFlowStepCommandDetails> {

    public FinishCommand() {
    }

    public FinishCommand(FinishCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        FinishMessage message = new FinishMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.setLastStep(details.getStepId());
        // Paper state is "0" when the printer reports paper missing and "1" otherwise, so a
        // printer that has paper gives "1".
        message.setPaperState(AbstractTerminal.getInstance().getPrinter().isPaperMissing() ? "0" : "1");
        message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new FinishCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }
}
