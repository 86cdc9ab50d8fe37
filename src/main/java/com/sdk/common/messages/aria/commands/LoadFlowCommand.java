/*
 * Handles LOAD_FLOW. It echoes the flow's id and hash, attaches the whole details object to the
 * reply, and inserts a FlowEntity built from those details through the database service's flow
 * DAO. The reply's error code is set only after the insert returns.
 */
package com.sdk.common.messages.aria.commands;

import app.flow.FlowEntity;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.LoadFlowCommandDetails;
import com.sdk.common.messages.terminal.LoadFlowMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.services.DatabaseService;

/**
 * LOAD_FLOW: stores the flow the host sent, without making it the main flow (EXEC_FLOW does
 * that), and answers with its id and hash.
 */
public class LoadFlowCommand extends AriaCommand<LoadFlowCommandDetails> {

    public LoadFlowCommand(LoadFlowCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        LoadFlowMessage message = new LoadFlowMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // The reply carries the full details, not just the id and hash set on the next lines.
        message.setDetails(details);
        message.setFlowId(details.getFlowId());
        message.setFlowHash(details.getFlowHash());

        // The entity is built with false as the second argument to fromDetails. If the insert
        // throws, the exception leaves execute and no reply is returned from here.
        DatabaseService.getInstance().getService().getFlowDao().insertFlow(FlowEntity.fromDetails(details, false));
        message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new LoadFlowCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }
}
