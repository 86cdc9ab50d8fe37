package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.messages.aria.common.ActivityOptionalMarker;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.TimeoutConstants;
import com.sdk.common.messages.aria.details.IdleCommandDetails;
import com.sdk.common.messages.terminal.IdleMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.IntParser;

/**
 * IDLE: the terminal waits for the cash register's request. EcrProcessor records it and answers
 * with the IdleMessage filled from the ECR request; without one, running it shows the idle form
 * until the user acts or the timeout passes.
 */
public class IdleCommand extends AriaCommand<IdleCommandDetails> implements ActivityOptionalMarker {

    public IdleCommand() {
    }

    public IdleCommand(IdleCommand other) {
        super(other);
    }

    /**
     * A new reply carrying the command id, the terminal serial and the ECR values the host sent.
     */
    public IdleMessage getIdleMessage() {
        IdleMessage message = new IdleMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.setOperation(details.getEcrOp());
        message.setAmount(details.getEcrAmount());
        message.setCurrency(details.getEcrCurrency());
        message.setReceiptNum(details.getEcrRnum());
        message.setTrn(details.getEcrTrn());
        message.setEcrParam(details.getEcrParam());
        message.setRrn(details.getEcrRrn());
        message.setMerchantId(details.getEcrHostId());
        return message;
    }

    /**
     * With a timeout the form's outcome (user action, cancel or ERROR_USER_TIMEOUT) becomes the
     * reply's error code; without one the form is left on screen and the reply is OK.
     */
    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        IdleMessage message = getIdleMessage();
        TerminalFragmentLogic fragmentLogic = stateRouter.getPaymentLogic().getTerminalFragmentLogic();
        int formId = IntParser.parseInt(details.getFormId());
        long timeout = getTimeoutMillis();
        if (timeout > 0) {
            FormResult result = fragmentLogic.showFormWithResult(formId, details.getOptions(), timeout);
            message.setErrorCode(result.getErrorCode());
        } else {
            fragmentLogic.showFormAsync(formId, details.getOptions());
            message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        }
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new IdleCommand(this);
    }

    @Override
    public long getTimeout() {
        return TimeoutConstants.NO_TIMEOUT;
    }
}
