/*
 * Sets the terminal clock from the date and time in the command details. It answers with a
 * SetClockMessage carrying the command id, the serial number and ERROR_OK.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.DateTimeCommandDetails;
import com.sdk.common.messages.terminal.SetClockMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class SetClockCommand extends AriaCommand<DateTimeCommandDetails>  {


    public SetClockCommand(SetClockCommand other) {
        super(other);
    }

    @Override
    public AriaCommand copy() {
        return new SetClockCommand(this);
    }

    @Override
    public TerminalMessage execute( StateRouter stateRouter, CommandExecutorTransactionContext ctx) {

        // The Android context is obtained only to pass to the terminal's setDateTime call.
        Context context = stateRouter.getGlobalManager().getContextProvider().getContext();


            TerminalMessage msg = new SetClockMessage();
            msg.setCommandId(details.getCommandId());
            msg.setTerminalSN(AbstractTerminal.getInstance().getSN());

            // Date and time are passed as separate values straight from the details, and this
            // method does no parsing or validation of them.
            AbstractTerminal.getInstance().setDateTime(context, details.getDate(), details.getTime());

            // The code is set after the clock call, so an exception thrown there means this method
            // returns no reply.
            msg.setErrorCode(ErrorCode.Code.ERROR_OK.code());

            return msg;
    }

	@Override
	public long getTimeout() {
		return 0;
	}
}
