/*
 * Base for handlers that turn a queue of terminal messages into an ordered deque of commands. Each
 * instance gets its own new transaction context and the shared logger. Lombok generates getters,
 * setters and toString for the fields.
 */
package com.sdk.common.processing.handlers;

import android.content.Context;

import com.torrovik.common.BaseException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.MessageHandlerTransactionContext;

import java.util.Deque;
import java.util.Queue;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Common logic for message handlers
 */
@ToString
@Getter
@Setter
public abstract class MessagesHandler {

    /**
     * The constructor does not set this. It must be supplied through the generated setter before
     * handleCommands runs, because both subclasses copy it.
     */
    protected Queue<TerminalMessage> messages;
    protected MessageHandlerTransactionContext transactionContext;
    protected Logger logger;

    private final String TAG = MessagesHandler.class.getCanonicalName();

    public MessagesHandler() {
        transactionContext = new MessageHandlerTransactionContext();
        logger = Logger.instance();
    }

    /**
     * Implementations consume the queued messages and return the resulting commands in order.
     */
    public abstract Deque<AriaCommand> handleCommands(Context context) throws BaseException;
}
