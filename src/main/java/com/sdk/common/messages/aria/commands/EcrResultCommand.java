/*
 * Handles a result command by taking a wake lock, building an EcrResultMessage with the command
 * id, terminal serial and an OK code, then picking a form to show from the error code in the
 * details. An OK code shows form 115 with two options, a user-cancel code shows no form, and any
 * other code shows form 106 with three options and sets the long timeout. Option building reads
 * the option-id fields and the details, so execute sets those ids before it calls createOption,
 * and getTimeout reports whatever longTimeout the last execute left.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.OptionsCommand;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails2;
import com.sdk.common.messages.terminal.EcrResultMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import java.util.ArrayList;
import java.util.List;

public class EcrResultCommand extends AriaCommand<EcrResultCommandDetails2>
        implements OptionsCommand, ActivityCommand {

    public static final String ZERO_CODE = "0";

    /**
     * Mutable option ids that execute overwrites per branch and that createOption compares against
     * to pick the control type and param value.
     */
    private int firstOptionId = 1;
    private int secondOptionId = 2;
    private int thirdOptionId = 3;

    /**
     * False until execute reaches the error branch; getTimeout reads it.
     */
    private boolean longTimeout;

    public EcrResultCommand(final EcrResultCommand command) {
        super(command);
    }

    public EcrResultCommand() {
    }

    @Override
    public TerminalMessage execute(
            final StateRouter stateRouter,
            final CommandExecutorTransactionContext context
    ) {
        // Acquired before any early return, so the lock is taken even when the details are
        // rejected; nothing here releases it.
        stateRouter.getPaymentLogic()
                .getWakeLockerMediator()
                .acquire();

        final TerminalMessage response = new EcrResultMessage();
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // The reply stays OK for every non-null error code in the details, whether success, cancel
        // or failure; it changes only on the null check below.
        response.setErrorCode(ErrorCode.Code.ERROR_OK.code());

        final EcrResultCommandDetails2 details = this.details;
        // Missing details or error code yield this command's own code, module value * 1000 + 1; a
        // module value of 12 would give "12001".
        if (details == null || details.getErrorCode() == null) {
            response.setErrorCode(EcrResultErrorCode.ERROR_CODE_IS_NULL.code());
            return response;
        }

        final List<Option> options;
        final int fragmentId;
        boolean isPrimitiveResult = false;

        final String code = details.getErrorCode();
        if (code.equals(ErrorCode.Code.ERROR_OK.code())) {
            fragmentId = 115; // success message
            // Success uses ids 1 and 3, so the first option gets the ecr value and a STATIC type,
            // and the second, matching thirdOptionId, gets neither.
            secondOptionId = 1;
            thirdOptionId = 3;
            options = new ArrayList<Option>() {
                {
                    add(createOption(secondOptionId));
                    add(createOption(thirdOptionId));
                }
            };
            longTimeout = false;
        } else if (code.equals(ErrorCode.Code.ERROR_USER_CANCELLED.code())) {
            options = null;
            fragmentId = 0;
            isPrimitiveResult = true; // just result without any message
        } else {
            fragmentId = 106; // error message
            // Ids are reset to 1, 2 and 3 because an earlier success run on this instance may have
            // left secondOptionId at 1.
            firstOptionId = 1;
            secondOptionId = 2;
            thirdOptionId = 3;
            options = new ArrayList<Option>() {
                {
                    add(createOption(firstOptionId));
                    add(createOption(secondOptionId));
                    add(createOption(thirdOptionId));
                }
            };
            longTimeout = true;
        }

        long timeout = getTimeoutMillis();

        // A form is shown only for success or error outcomes, and only when the inherited timeout
        // is positive.
        if (!isPrimitiveResult && timeout > 0) {
            stateRouter.getPaymentLogic()
                    .getTerminalFragmentLogic()
                    .showFormWithResult(fragmentId, options, timeout);
        }

        return response;
    }

    @Override
    public AriaCommand copy() {
        // Only the superclass receives the source, so the copy starts with the default option ids
        // 1, 2, 3 and longTimeout false.
        return new EcrResultCommand(this);
    }

    @Override
    public long getTimeout() {
        // The value returned is 10000 when longTimeout is set and 1500 otherwise.
        final int lessMinute = 10000;
        final int overMinute = 1500;

        if (longTimeout) {
            return lessMinute;
        }

        return overMinute;
    }

    /**
     * Builds one option with the id as its control id and a single param "1"; the anonymous-class
     * initializers read the outer option-id fields when they run. The control type is STATIC
     * unless the id equals thirdOptionId, and the param holds the details' ecr value for the first
     * or second id and an empty string otherwise.
     */
    private Option createOption(final int optionId) {

        Option option = new Option() {
            {
                setControlId(String.valueOf(optionId));

                if (optionId == thirdOptionId) {
                    // keep empty
                } else {
                    setControlType("STATIC");
                }

            }
        };

        List<Option.Params> params = new ArrayList<>();
        params.add(new Option.Params() {
            {
                setParamId("1");
                String ecrResult = "";
                if (optionId == firstOptionId) {
                    ecrResult = details.getEcr().getValue();
                } else if (optionId == secondOptionId) {
                    ecrResult = details.getEcr().getValue();
                }

                setValue(ecrResult);
            }
        });

        option.setParams(params);

        return option;
    }

    enum EcrResultErrorCode implements ErrorCode {
        ERROR_CODE_IS_NULL(1);

        private final int code;

        EcrResultErrorCode(final int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_ECR_RESULT;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Combines module and local code, for example module value 7 and value 1 give "7001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

}
