/*
 * Turns a decrypt command into a variable assignment for the caller. execute takes the data
 * carried in the command details and normalises the target variable name when FlowUtils reports it
 * as scoped or indexed. It returns a DecryptMessage with one SetVar binding that name to the data
 * and an ERROR_OK code.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.GetDataVariableCommandDetails;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.messages.terminal.DecryptMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.utils.database.room.flow.FlowUtils;

public class DecryptCommand extends AriaCommand<GetDataVariableCommandDetails> {

	public DecryptCommand() {
	}

	public DecryptCommand(AriaCommand other) {
		super(other);
	}

	@Override
	public DecryptCommand copy() {
		return new DecryptCommand(this);
	}

	@Override
	public TerminalMessage execute(  final StateRouter stateRouter, CommandExecutorTransactionContext ctx) {

		TerminalMessage msg = new DecryptMessage();
		msg.setErrorCode(ErrorCode.Code.ERROR_OK.code());
		msg.setCommandId(details.getCommandId());
		msg.setTerminalSN(AbstractTerminal.getInstance().getSN());

		String clearData = getDetails().getData(); //расшифрованные данные

		// Normalisation writes back into the details object, so later reads of getVariable on this
		// command also see the normalised name.
		if (FlowUtils.isScoped(getDetails().getVariable()) || FlowUtils.isIndexed(getDetails().getVariable())) {
			getDetails().setVariable(FlowUtils.normalize(getDetails().getVariable()));
		}

		AriaEntities.SetVar var = new AriaEntities.SetVar(getDetails().getVariable(), clearData);

		msg.addSetVar(var);

		return msg;
	}

	@Override
	public long getTimeout() {
		// 5 * 60 * 1000 = 300000, which is five minutes when read as milliseconds.
		return ( 5 * 60 * 1000 );
	}

	enum DecryptErrorCode implements ErrorCode {
		DECRYPT_IS_NOT_SUCCESS(1);

		private final int value;

		DecryptErrorCode(int value) {
			this.value = value;
		}

		@Override
		public ModuleCode getModuleCode() {
			return ModuleCode.MODULE_COMMAND_DECRYPT;
		}

		@Override
		public int getValue() {
			return value;
		}

		@Override
		public String code() {
			// The code is the module value times 1000 plus the entry value, so a module valued 42
			// would give "42001" for DECRYPT_IS_NOT_SUCCESS.
			return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
		}
	}
}
