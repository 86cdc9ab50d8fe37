/*
 * Finishes a transaction on the terminal by choosing what to show from the error code in the
 * details: a success form, a restart of the Tap2Phone onboarding download, nothing on a user
 * cancel, or an error form carrying the code and message. The three option id fields are rewritten
 * by execute before createOption reads them, so they decide which detail text lands in which
 * option. execute records in errorShown whether the error form was chosen, and getTimeout reads
 * that flag. execute never produces a reply message.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AppConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.OptionsCommand;
import com.sdk.common.messages.aria.details.EndTrxCommandDetails;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.rkl.RklException;
import com.sdk.common.onboarding.tap2phone.Tap2PhoneOnboarding;
import com.sdk.common.onboarding.tap2phone.Tap2PhoneOnboardingDownloader;

import java.util.ArrayList;
import java.util.List;

public class EndTransactionCommand
        extends AriaCommand<EndTrxCommandDetails>
        implements
        OptionsCommand,
        ActivityCommand {

    public static final String ZERO_RESULT = "0";
    public static final String CODE_2000 = "2000";
    public static final String CODE_2000001 = "2000001";
    public static final String CODE_3000001 = "3000001";

    /**
     * Shared with createOption, whose option-id comparisons pick the param text; execute swaps the
     * first two for the success form.
     */
    private int firstOptionId = 1;
    private int secondOptionId = 2;
    private int thirdOptionId = 3;
    private boolean errorShown;

    public EndTransactionCommand() {
    }

    public EndTransactionCommand(EndTransactionCommand endTrxCommand) {
        super(endTrxCommand);
    }

    /**
     * Builds an option whose control id is the number given; every id but the third is STATIC. Its
     * one param (id "1") holds the error code for the first id, the error message for the second
     * and an empty string otherwise. Example on the success form, with second=1 and first=2:
     * createOption(1) yields control "1" holding the error message.
     */
    private Option createOption(final int optionId) {
        Option option = new Option() {{
            setControlId(String.valueOf(optionId));

            if (optionId != thirdOptionId) {
                setControlType("STATIC");
            }
        }};

        ArrayList<Option.Params> params = new ArrayList<>();
        params.add(new Option.Params() {{
            String res = "";
            setParamId("1");

            if (optionId == firstOptionId) {
                res = details.getErrCode();
            } else if (optionId == secondOptionId) {
                res = details.getErrMessage();
            }

            setValue(res);
        }});
        option.setParams(params);
        return option;
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext ctx) {
        // Busy flag and wake lock are taken before any check, so they are set even when details
        // are missing or the message is silent.
        stateRouter.getGlobalManager().getTerminalManager().setBusy(true);
        stateRouter.getPaymentLogic().getWakeLockerMediator().acquire();

        Context context = stateRouter.getGlobalManager().getTerminalManager().getContext();
        if (
                details != null &&
                        details.getErrCode() != null

        ) {
            // Do nothing if message is silent
            if (details.getSilent() != null) {
                return null;
            }

            // Defaults kept by the Tap2Phone branch, which sets neither a mode nor options.
            int mode = 0;
            List<Option> options = null;
            boolean cancelled = false;
            // Success
            if (
                    details.getErrCode().equals(ErrorCode.Code.ERROR_OK.code())
            ) {
                AbstractTerminal.getInstance().getCustomerScreen().displaySuccess();
                mode = 115;
                secondOptionId = 1;
                firstOptionId = 2;
                thirdOptionId = 3;
                options = new ArrayList<Option>() {{
                    add(createOption(secondOptionId));
                    add(createOption(thirdOptionId));
                }};
                errorShown = false;
            }
            // Tap2Phone: restart the onboarding
            else if (details.getErrCode().equals(CODE_3000001) && AppConfig.isTap2Phone()) {
                // An RklException from start or download is only printed; execution still reaches
                // the form step below.
                Tap2PhoneOnboarding tap2Phone = new Tap2PhoneOnboardingDownloader(null);
                try {
                    tap2Phone.start();
                    tap2Phone.download(context);
                } catch (RklException e) {
                    e.printStackTrace();
                }
                errorShown = false;
            }
            // Cancelled
            else if (details.getErrCode().equals(ErrorCode.Code.ERROR_USER_CANCELLED.code())) {
                cancelled = true;
            }
            // Error
            else {
                mode = 106;
                firstOptionId = 1;
                secondOptionId = 2;
                thirdOptionId = 3;
                options = new ArrayList<Option>() {{
                    add(createOption(firstOptionId));
                    add(createOption(secondOptionId));
                    add(createOption(thirdOptionId));
                }};
                errorShown = true;
            }

            long timeout = getTimeoutMillis();
            // A user cancel, or a non-positive timeout, shows no form.
            if (!cancelled && timeout > 0) {
                stateRouter.getPaymentLogic().getTerminalFragmentLogic().showFormWithResult(
                        mode,
                        options,
                        timeout
                );
            }
        }
        return null;
    }

    @Override
    public AriaCommand copy() {
        return new EndTransactionCommand(this);
    }

    @Override
    public long getTimeout() {
        // Depends on the flag left by the latest execute: 10 s after the error form, 1.5 s
        // otherwise; a cancel or a silent message leaves the previous value.
        return errorShown ? 10000 : 1500;
    }
}
