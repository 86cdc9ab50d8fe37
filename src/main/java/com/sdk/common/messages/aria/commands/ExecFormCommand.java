/*
 * Handles EXEC_FORM by building an ExecFormMessage with the command id, terminal serial and paper
 * state, optionally storing a DK in the crypto key manager, then showing the form through the
 * payment logic's TerminalFragmentLogic. A normal call blocks in showFormWithResult for up to
 * getTimeoutMillis and copies into the reply the error code and, when a control id came back, one
 * result entry. REFRESH "1" shows the form asynchronously and replies ERROR_OK at once.
 */
package com.sdk.common.messages.aria.commands;

import android.util.Log;

import com.torrovik.asap.utils.ByteUtils;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.TimeoutConstants;
import com.sdk.common.messages.aria.details.FormCommandDetails;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.IntParser;

import java.util.ArrayList;
import java.util.List;

/**
 * EXEC_FORM: shows the host's form and answers with the control the user acted on and its value.
 * A DK in the details is stored first, so secure controls encrypt their input with it. With
 * REFRESH "1" the form is only redrawn and the reply carries no result.
 */
public class ExecFormCommand extends AriaCommand<FormCommandDetails> implements ActivityCommand {

    public ExecFormCommand(ExecFormCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        ExecFormMessage message = new ExecFormMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Paper state is "0" when paper is missing and "1" otherwise.
        message.setPaperState(AbstractTerminal.getInstance().getPrinter().isPaperMissing() ? "0" : "1");

        // The key is saved before the form is shown; if saving fails, the reply carries the crypto
        // error and no form appears.
        if (details.getDk() != null) {
            try {
                AbstractTerminal.getInstance().getCryptoDevice().getKeyManager()
                        .saveKey(new KeyParams(KeyType.DK, ByteUtils.toBytes(details.getDk())));
            } catch (CryptoDeviceException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                message.setErrorCode(e.getErrorCode().code());
                return message;
            }
        }

        // The form is always shown through the payment logic's fragment logic, whichever logic the
        // router has active.
        TerminalFragmentLogic fragmentLogic = stateRouter.getPaymentLogic().getTerminalFragmentLogic();
        int formId = IntParser.parseInt(details.getFormId());
        if ("1".equals(details.getRefresh())) {
            fragmentLogic.showFormAsync(formId, details.getOptions());
            message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
            return message;
        }

        // Blocks this thread until the user answers, the timeout passes, the thread is interrupted
        // or no activity is found; each case gives a non-null FormResult.
        FormResult formResult = fragmentLogic.showFormWithResult(formId, details.getOptions(), getTimeoutMillis());
        message.setErrorCode(formResult.getErrorCode());
        // With a null or empty control id the results list is left unset; otherwise exactly one
        // entry is sent, with secure as "1" or "0".
        if (formResult.getIdControl() != null && !formResult.getIdControl().isEmpty()) {
            ExecFormMessage.Result result = new ExecFormMessage.Result();
            result.setResultId(formResult.getIdControl());
            result.setResultValue(formResult.getValue());
            result.setResultSecure(formResult.isSecure() ? "1" : "0");
            List<ExecFormMessage.Result> results = new ArrayList<>();
            results.add(result);
            message.setResults(results);
        }
        return message;
    }

    /**
     * Returns a new command built from this one through the copy constructor.
     */
    @Override
    public AriaCommand copy() {
        return new ExecFormCommand(this);
    }

    @Override
    public long getTimeout() {
        return TimeoutConstants.FORM_TIMEOUT_MS;
    }
}
