/*
 * Base for processors that answer Aria commands. It holds the shared transaction context, the
 * MessageProcessor passed in as the context switcher, a logger and the terminal, and it builds the
 * standard reply used when a command has no activity to run.
 */
package com.sdk.common.processing;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.terminal.SetVarsMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class BaseProcessor {
    protected final CommandExecutorTransactionContext transactionContext;
    protected final MessageProcessor contextSwitcher;
    protected final Logger logger;
    protected final AbstractTerminal terminal;

    public BaseProcessor(CommandExecutorTransactionContext transactionContext, MessageProcessor contextSwitcher) {
        this.transactionContext = transactionContext;
        this.contextSwitcher = contextSwitcher;

        // The logger and the terminal are fetched from their singletons once, at construction, so
        // subclasses use these fields rather than looking them up again.
        logger = Logger.instance();
        terminal = AbstractTerminal.getInstance();
    }

    protected TerminalMessage createNullActivityResponse(AriaCommand receivedCommand) {
        SetVarsMessage elseResponse = new SetVarsMessage();

        // The reply repeats the received command's id so the sender can match it to its command.
        // The received command and its details must not be null, or this line throws
        // NullPointerException.
        elseResponse.setCommandId(receivedCommand.getDetails().getCommandId());
        elseResponse.setTerminalSN(terminal.getSN());
        // The reply is a SetVarsMessage that sets no variables; it carries only the command id,
        // the terminal serial number and the ERROR_ACTIVITY_IS_NULL code.
        elseResponse.setErrorCode(ErrorCode.Code.ERROR_ACTIVITY_IS_NULL.code());

        return elseResponse;
    }
}
