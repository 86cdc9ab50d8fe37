/*
 * Shows a result form chosen by the error code in details: form 115 with two options for ERROR_OK,
 * nothing for ERROR_USER_CANCELLED, and form 106 with three options for any other code. execute
 * returns an ERROR_OK GoPreviousContextCopySwitcher whichever branch runs. The form is shown
 * through showFormWithResult with getTimeoutMillis as its timeout. buildOption reads the option-id
 * fields that execute sets just before calling it, so those fields are shared state between the
 * two methods.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.OptionsCommand;
import com.sdk.common.messages.aria.common.TimeoutConstants;
import com.sdk.common.messages.aria.details.LocalEcrResultCommandDetails;
import com.sdk.common.messages.terminal.GoPreviousContextCopySwitcher;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Показывает форму результата с опциями, выбранными по коду результата.
 */
public class ShowFormCommand extends AriaCommand<LocalEcrResultCommandDetails> implements OptionsCommand, ActivityCommand {

    /**
     * Instance state that execute rewrites on each branch and buildOption compares against. A copy
     * starts again at 1, 2, 3 because the copy constructor does not carry these fields over.
     */
    private int firstOptionId = 1;
    private int secondOptionId = 2;
    private int thirdOptionId = 3;

    public ShowFormCommand(ShowFormCommand commandThis) {
        super(commandThis);
    }

    public ShowFormCommand() {
    }

    /**
     * Example with ids 1, 2, 3: buildOption(1) gives control id "1", type STATIC and param "1" set
     * to the ECR value, while buildOption(3) gives control id "3", no control type and an empty
     * param value. details.getEcr() must be non-null when the id matches the first or second id.
     */
    private Option buildOption(int optionId) {
        // Option and Params are built as anonymous subclasses whose initializer blocks capture
        // optionId and this command.
        final Option option = new Option() {
            {
                setControlId(String.valueOf(optionId));
                if (optionId != thirdOptionId) {
                    setControlType("STATIC");
                }
            }
        };
        final List<Option.Params> paramsList = new ArrayList<Option.Params>();
        paramsList.add(new Option.Params() {
            {
                setParamId("1");
                String PARAM_VALUE = "";
                if (optionId == firstOptionId) {
                    PARAM_VALUE = details.getEcr().getValue();
                } else if (optionId == secondOptionId) {
                    PARAM_VALUE = details.getEcr().getValue();
                }
                setValue(PARAM_VALUE);
            }
        });
        option.setParams(paramsList);
        return option;
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {

        // Lets the device sleep again, reversing a keepAwake such as the one in
        // LocalReadCardCommand.
        stateRouter.getPaymentLogic().getWakeLockerMediator().allowSleep();
        
        final TerminalMessage response = new GoPreviousContextCopySwitcher();
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        response.setErrorCode(ErrorCode.Code.ERROR_OK.code());

        int formId = 0;
        List<Option> options = null;
        boolean skip = false;

        // details.getErrorCode() must be non-null, since equals is called on it.
        if (details.getErrorCode().equals(ErrorCode.Code.ERROR_OK.code())) {
            formId = 115;
            // Setting the second id to 1 makes the two options control ids "1" and "3". Option "1"
            // also matches firstOptionId, which is always 1, so it is STATIC and carries the ECR
            // value.
            secondOptionId = 1;
            thirdOptionId = 3;
            options = new ArrayList<Option>() {{
                add(buildOption(secondOptionId));
                add(buildOption(thirdOptionId));
            }};
        } else if (details.getErrorCode().equals(ErrorCode.Code.ERROR_USER_CANCELLED.code())) {
            skip = true;
        } else {
            // Resets all three ids, undoing the OK branch's secondOptionId of 1 on a reused
            // instance, so the options become "1", "2", "3".
            formId = 106;
            firstOptionId = 1;
            secondOptionId = 2;

            thirdOptionId = 3;

            options = new ArrayList<Option>() {{
                add(buildOption(firstOptionId));
                add(buildOption(secondOptionId));
                add(buildOption(thirdOptionId));
            }};
        }

        // For example, opTimeout "5" gives 5000 ms; an empty or unparsable value gives the default
        // of 1500 ms.
        final long timeout = getTimeoutMillis();

        if (!skip) {
            // A non-positive timeout, such as opTimeout "0", suppresses the form while the OK
            // response is still returned.
            if (timeout > 0) {
                stateRouter.getPaymentLogic().getTerminalFragmentLogic()
                        .showFormWithResult(formId, options, timeout);
            }
        }
        return response;
    }

    @Override
    public AriaCommand copy() {
        return new ShowFormCommand(this);
    }

    @Override
    public long getTimeout() {
        return TimeoutConstants.ACTION_DELAY_MS;/////// (1.5 sec);
    }

}
