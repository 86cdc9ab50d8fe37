/*
 * Builds the option list for an error form and shows it through the payment logic as form 106.
 * Every constructor ends in the String one, which creates three options: control 1 carries the
 * code, control 2 the message, and control 3, with no control type set, is the button.
 * buildMessageOptions separately builds a one-option list that puts a plain message on control 7.
 */
package com.sdk.common.utils;

import com.torrovik.common.BaseException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;

import java.util.ArrayList;

public class ErrorFormBuilder {
    private ArrayList<Option> options = new ArrayList<>();
    private String code;
    private String message;
    private int timeout;

    private int codeControlId = 1;
    private int messageControlId = 2;
    private int buttonControlId = 3;

    public ErrorFormBuilder(String code, String message, int timeout) {
        this.code = code;
        // A null message becomes empty, so control 2 never gets a null value.
        this.message = message == null ? "" : message;
        this.timeout = timeout;

        // The options are built only after code and message are assigned, because createOption
        // copies those fields into each option's parameter.
        this.options = new ArrayList<Option>() {{
            add(createOption(codeControlId));
            add(createOption(messageControlId));
            add(createOption(buttonControlId));
        }};
    }

    public ErrorFormBuilder(ErrorCode code, String message, int timeout) {
        this(code.code(), message, timeout);
    }

    public ErrorFormBuilder(BaseException exception, int timeout) {
        // The exception message is used as a Translator lookup key, and the translated text is
        // what the form shows.
        this(exception.getErrorCode(), Translator.getInstance().get(exception.getMessage()), timeout);
    }

    /**
     * Each option gets exactly one parameter with id "1". Its value is the code for control 1, the
     * message for control 2, and empty for the button.
     */
    private Option createOption(final int controlId) {
        Option option = new Option() {{
            setControlId(String.valueOf(controlId));
            if (controlId != buttonControlId) {
                setControlType("STATIC");
            }
        }};

        ArrayList<Option.Params> params = new ArrayList<>();
        params.add(new Option.Params() {{
            String paramValue = "";
            setParamId("1");
            if (controlId == codeControlId) {
                paramValue = code;
            } else if (controlId == messageControlId) {
                paramValue = message;
            }

            setValue(paramValue);
        }});
        option.setParams(params);
        return option;
    }

    public void show() {
        StateRouter.getInstance()
                .getPaymentLogic()
                .getTerminalFragmentLogic()
                .showFormWithResult(106, options, timeout);
    }

    public static ArrayList<Option> buildMessageOptions(String message) {
        final MessageOption option = new MessageOption(message);
        return new ArrayList<Option>() {
            {
                add(option);
            }
        };
    }

    final static class MessageOption extends Option {
        private final String message;

        MessageOption(final String message) {
            // The message is set before setParams, because the parameter list reads it back
            // through the option reference.
            this.message = message;
            setControlId("7");
            setParams(new MessageParamList(this));
        }

        final class MessageParamList extends ArrayList<Params> {
            private final MessageOption option;

            MessageParamList(final MessageOption option) {
                this.option = option;

                add(new Option.Params() {{
                    setParamId("1");
                    setValue(MessageParamList.this.option.message);
                }});
            }
        }
    }
}
