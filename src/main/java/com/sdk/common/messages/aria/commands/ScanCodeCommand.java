/*
 * Asks for a code to be scanned and returns it. execute shows form 180, optionally prefilled with
 * the message from the details, and waits for a result with a 60 * 1000 timeout. It returns a
 * ScanCodeMessage holding the scanned text in URL-safe Base64, or SCAN_CODE_ERROR if nothing came
 * back.
 */
package com.sdk.common.messages.aria.commands;

import android.util.Base64;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.ScanCodeCommandDetails;
import com.sdk.common.messages.terminal.ScanCodeMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.ui.FormResult;

import java.util.ArrayList;
import java.util.List;

public class ScanCodeCommand extends AriaCommand<ScanCodeCommandDetails> implements ActivityCommand {

    public ScanCodeCommand(AriaCommand other) {
        super(other);
    }

    @Override
    public ScanCodeCommand copy() {
        return new ScanCodeCommand(this);
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public long getTimeout() {
        return 5 * 60 * 1000L;
    }

    @Override
    public TerminalMessage execute(  final StateRouter stateRouter, CommandExecutorTransactionContext ctx) {

        ScanCodeMessage msg = new ScanCodeMessage();
        msg.setCommandId(details.getCommandId());
        msg.setTerminalSN(AbstractTerminal.getInstance().getSN());

        List<Option> optionList = new ArrayList<>();
        // The message option is added only when a message is present, and both its control id and
        // parameter id are "2".
        if (details.getMessage() != null)
            optionList.add( buildOption("2", new Option.Params() {{
                setParamId("2");
                setValue(details.getMessage());
            }}));

        FormResult formResult = stateRouter.getPaymentLogic().getTerminalFragmentLogic().showFormWithResult(180, optionList, 60 * 1000L);

        // A null result, a null value and an empty string all count as a failed scan.
        if (formResult != null && formResult.getValue() != null && !formResult.getValue().isEmpty()) {

            byte[] message = formResult.getValue().getBytes();
            // URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP drops line breaks. For
            // example, "ab?" encodes to "YWI/" and is sent as "YWI_".
            String encodeMsg = Base64.encodeToString(message, Base64.URL_SAFE | Base64.NO_WRAP);

            msg.setData(encodeMsg);
            // On success the error code comes from the form result rather than a fixed ERROR_OK.
            msg.setErrorCode(formResult.getErrorCode());
        } else {
            msg.setErrorCode(ScanCodeErrorCode.SCAN_CODE_ERROR.code());
        }
        // The secure flag is copied from the details on both outcomes.
        msg.setSecure(details.getSecure());

        return msg;
    }

    /**
     * Uses the id exactly as given for the control id, with no application prefix, and the option
     * carries one parameter.
     */
    private static Option buildOption( final String id, final Option.Params param) {

        Option option = new Option();
        option.setControlId(id);

        option.setParams(new ArrayList<Option.Params>(){{
            add(param);
        }});

        return option;
    }

    enum ScanCodeErrorCode implements ErrorCode {
        SCAN_CODE_ERROR(1);

        private final int value;

        ScanCodeErrorCode(int value) {
            this.value = value;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_SCAN_CODE;
        }

        @Override
        public int getValue() {
            return value;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
