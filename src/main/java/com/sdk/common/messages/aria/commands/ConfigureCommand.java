/*
 * Answers a configure command with an acknowledgement only. execute builds a ConfigureMessage
 * carrying ERROR_OK, the command id from the details and the terminal serial number, and changes
 * no terminal state.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.TerminalIdCommandDetails;
import com.sdk.common.messages.terminal.ConfigureMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class ConfigureCommand extends AriaCommand<TerminalIdCommandDetails> {

	/**
	 * Copy constructor used by copy(). All copying is delegated to the AriaCommand constructor.
	 */
	public ConfigureCommand(ConfigureCommand other) {
		super(other);
	}

	@Override
	public AriaCommand copy() {
		return new ConfigureCommand(this);
	}

	@Override
	public TerminalMessage execute( StateRouter stateRouter, CommandExecutorTransactionContext ctx) {

		// The reply is a fixed success, and no branch here can report an error.
		TerminalMessage msg = new ConfigureMessage();
		msg.setErrorCode(ErrorCode.Code.ERROR_OK.code());
		msg.setCommandId(details.getCommandId());
		msg.setTerminalSN(AbstractTerminal.getInstance().getSN());

		return msg;
	}

	@Override
	public long getTimeout() {
		return 0;
	}

}
