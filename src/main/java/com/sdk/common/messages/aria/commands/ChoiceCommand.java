/*
 * Builds a choice form from the command's result details and returns a message that tells the
 * terminal to go back to the previous context. The details' error code picks the case: OK shows
 * form 115 with two options, user-cancelled shows no form, and any other code shows form 106 with
 * three options. The three option-id fields are state shared by execute and buildOption: execute
 * sets them before building options, and buildOption reads them to choose each option's control
 * type and parameter value.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.OptionsCommand;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails;
import com.sdk.common.messages.terminal.GoPreviousContextCopySwitcher;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import java.util.ArrayList;

public class ChoiceCommand extends AriaCommand<EcrResultCommandDetails> implements OptionsCommand, ActivityCommand {

    /**
     * Read by buildOption at the moment it runs, so execute must assign these before it builds any
     * option.
     */
    private int firstOptionId = 1;
    private int secondOptionId = 2;
    private int staticOptionId = 3;

    public ChoiceCommand(ChoiceCommand cmd) {
        super(cmd);
    }

    public ChoiceCommand() {
    }

    /**
     * Each option gets optionId as its control id and one parameter with id "1". Ids other than
     * staticOptionId get control type STATIC. Only ids equal to firstOptionId or secondOptionId
     * carry the ECR value, and any other id gets an empty string. Example in the error branch: ids
     * 1 and 2 are STATIC with the ECR value, and id 3 has no control type set and an empty value.
     */
    private Option buildOption(final int optionId) {
        Option res = new Option() {
            {
                setControlId(String.valueOf(optionId));
                if (optionId != staticOptionId) {
                    setControlType("STATIC");
                }
            }
        };
        ArrayList<Option.Params> pts = new ArrayList<Option.Params>();
        pts.add(new Option.Params() {
            {
                String value = "";
                setParamId("1");
                if (optionId == firstOptionId) {
                    value = details.getEcr().getValue();
                } else if (optionId == secondOptionId) {
                    value = details.getEcr().getValue();
                }
                setValue(value);
            }
        });
        res.setParams(pts);
        return res;
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext executorContext) {
        stateRouter.getPaymentLogic().getWakeLockerMediator().releaseWakeLock();

        TerminalMessage res = new GoPreviousContextCopySwitcher();
        res.setCommandId(details.getCommandId());
        res.setTerminalSN(AbstractTerminal.getInstance().getSN());
        res.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        int type = 0;
        ArrayList<Option> options = null;

        boolean cancel = false;

        if (details.getErrorCode().equals(ErrorCode.Code.ERROR_OK.code())) {
            type = 115;
            // With secondOptionId set to 1, the OK case builds ids 1 and 3. Id 1 is STATIC with
            // the ECR value, and id 3 gets an empty value.
            secondOptionId = 1;
            staticOptionId = 3;
            options = new ArrayList<Option>() {
                {
                    add(buildOption(secondOptionId));
                    add(buildOption(staticOptionId));
                }
            };
        } else if (details.getErrorCode().equals(ErrorCode.Code.ERROR_USER_CANCELLED.code())) {
            cancel = true;
        } else {
            type = 106;
            firstOptionId = 1;
            secondOptionId = 2;
            staticOptionId = 3;
            options = new ArrayList<Option>() {
                {
                    add(buildOption(firstOptionId));
                    add(buildOption(secondOptionId));
                    add(buildOption(staticOptionId));
                }
            };
        }

        long timeout = getTimeoutMillis();

        // The form is shown only when the command is not cancelled and the timeout is positive.
        // The returned message is the same either way and always carries ERROR_OK.
        if (!cancel && timeout > 0) {
            TerminalFragmentLogic terminalFragmentLogic = stateRouter.getPaymentLogic().getTerminalFragmentLogic();
            terminalFragmentLogic.showFormWithResult(type, options, timeout);
        }
        return res;
    }

    @Override
    public AriaCommand copy() {
        return new ChoiceCommand(this);
    }

    @Override
    public long getTimeout() {
        return 1500;
    }
}
