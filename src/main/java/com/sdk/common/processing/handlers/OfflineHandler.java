/*
 * Converts queued terminal messages into commands locally by routing each one to one of three flow
 * handlers. The three handlers share one FlowEngine and one FlowSaver. handleCommands copies the
 * queue and walks it in order. For each message it updates the online flag, switches context by
 * message type (an exec message also saves a new main flow), asks the active handler for a
 * command, and records that command as the transaction's last command. If any message yields no
 * command, an exception ends the batch and the queue keeps all its messages, because it is cleared
 * only after every message has been converted.
 */
package com.sdk.common.processing.handlers;

import android.content.Context;
import android.util.Log;

import com.torrovik.common.SdkException;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.NoOpCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.messages.terminal.ExecFlowMessage;
import com.sdk.common.messages.terminal.FlowMessage;
import com.sdk.common.messages.terminal.InitMessage;
import com.sdk.common.messages.terminal.MarkedResultMessage;
import com.sdk.common.messages.terminal.MarkedSwitcherMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.exceptions.OfflineProcessingException;
import com.sdk.common.processing.flow.FlowEngine;
import com.sdk.common.processing.flow.FlowSaver;
import com.sdk.common.processing.flow.MainFlowHandler;
import com.sdk.common.processing.flow.ResultLocalFlowHandler;
import com.sdk.common.processing.flow.SwitcherLocalFlowHandler;
import com.sdk.common.utils.database.preferences.endpoint.EndpointPreferences;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Offline message handler
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
public class OfflineHandler extends MessagesHandler {
    private final String tag = OfflineHandler.class.getCanonicalName();

    /**
     * Null is read as MAIN by getContextType. The context persists across handleCommands calls
     * until a message or caller switches it.
     */
    private ContextType contextType = null;
    @Getter
    private final MainFlowHandler mainFlowHandler;
    private final SwitcherLocalFlowHandler switcherLocalFlowHandler;
    private final ResultLocalFlowHandler resultLocalFlowHandler;

    private final EndpointPreferences endpointPreferences;

    /**
     * Takes the negation of the last non-null offline field seen in a FlowMessage. It stays true
     * until such a message arrives.
     */
    @Getter
    private boolean isOnlineFlag = true;

    public enum ContextType {
        MAIN,           //Main flow
        PRIVAT_LOCAL,
        RZD_LOCAL
    }

    public OfflineHandler() {
        super();

        // All three handlers share one engine and one saver, so FlowSaver's cached flow is shared
        // among them.
        final FlowEngine flowEngine = new FlowEngine();
        final FlowSaver flowSaver = new FlowSaver();

        this.mainFlowHandler = new MainFlowHandler(flowEngine, flowSaver);
        this.switcherLocalFlowHandler = new SwitcherLocalFlowHandler(flowEngine, flowSaver);
        this.resultLocalFlowHandler = new ResultLocalFlowHandler(flowEngine, flowSaver);

        this.endpointPreferences = EndpointPreferences.getInstance();
    }

    private List<AriaCommand> convertMessages(List<TerminalMessage> messageList) throws OfflineProcessingException {

        final List<AriaCommand> commandList = new ArrayList<>();
        TerminalMessage message;

        // Commands are collected in message order. The first exception stops the loop, and
        // commands already built are discarded with it.
        for (TerminalMessage mes : messageList) {
            message = mes;

            // Only a FlowMessage with a non-null offline value changes the flag. For example,
            // offline=true sets isOnlineFlag to false.
            if( message instanceof FlowMessage
                && ((FlowMessage) message).getDetails().getOffline() != null) {
                isOnlineFlag = !((FlowMessage)message).getDetails().getOffline();
            }
            //process message, get command and add commandList
            processMessage(message, commandList);
        }
        return commandList;
    }

    private void processMessage(TerminalMessage message, List<AriaCommand> commandList) throws OfflineProcessingException {
        AriaCommand command;

        // The context switch runs before routing, so a message that switches context is answered
        // by the new handler.
        switchContextByMessage(message);

        try {
            logger.d(tag, "message = " + message.messageToJson());

            command = routeMessage(message);

        } catch (Exception e) {
            // OfflineProcessingException passes through unchanged. Anything else is logged and
            // wrapped as UNHANDLED_EXCEPTION.
            if (e instanceof OfflineProcessingException) {
                throw e;
            } else {
                logger.e(tag, Log.getStackTraceString(e));
                throw new OfflineProcessingException(OfflineProcessingException.Reason.UNHANDLED_EXCEPTION);
            }
        }

        if (command != null) {
            commandList.add(command);

            // A NoOpCommand still goes into the returned list, but the last command is recorded
            // as null.
            transactionContext.setLastCommand(filterCommand(command));

            logger.d(tag,"command = " + command.toString());
        } else {
            // A null command clears the last command and aborts the whole batch.
            transactionContext.setLastCommand(null);
            logger.d(tag, "command is null");

            throw new OfflineProcessingException(OfflineProcessingException.Reason.ERROR_COMMAND_IS_NULL);
        }
    }

    private AriaCommand<?> routeMessage(TerminalMessage message) throws OfflineProcessingException {
        switch (getContextType()) {
            case MAIN:
                // The Android context comes from StateRouter's global manager, not from the
                // parameter of handleCommands.
                return mainFlowHandler.getCommand(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext(), transactionContext, message);
            case PRIVAT_LOCAL:
                return switcherLocalFlowHandler.getCommand(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext(), transactionContext, message);
            case RZD_LOCAL:
                return resultLocalFlowHandler.getCommand(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext(), transactionContext, message);
            default:
                throw new OfflineProcessingException(OfflineProcessingException.Reason.UNDEFINE_CONTEXT_TYPE);
        }
    }


    private void switchContextByMessage(TerminalMessage message) throws OfflineProcessingException {
        // An init message resets the transaction context. Because of the else-if, its own set-vars
        // are not added.
        if (message instanceof InitMessage) {
            switchContext(ContextType.MAIN);
            transactionContext.reset();
        } else if (!message.getMapSetVars().isEmpty()) {
            transactionContext.addSetVars(message.getMapSetVars());
        }

        // The exec message's flow is saved and made current before routing, so the main handler
        // finds it stored.
        if (message instanceof ExecFlowMessage) {
            switchContext(ContextType.MAIN);
            mainFlowHandler.saveMainFlow(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext(), ((ExecFlowMessage) message).getDetails());
        }

        // The checks are independent ifs, so a message matching several types ends in the last
        // matching context.
        if (message instanceof MarkedSwitcherMessage) {
            switchContext(ContextType.PRIVAT_LOCAL);
        }

        if (message instanceof MarkedResultMessage) {
            switchContext(ContextType.RZD_LOCAL);
        }
    }

    private AriaCommand filterCommand(AriaCommand command) {
        return command instanceof NoOpCommand ? null : command;
    }

    private synchronized ContextType getContextType() {
        return contextType == null ? ContextType.MAIN : contextType;
    }

    @Override
    public Deque<AriaCommand> handleCommands(Context context) throws SdkException {

        logger.v(tag, "Offline handler start");

        // The queue is copied first and cleared only after every message is converted
        // successfully.
        List<AriaCommand> list = convertMessages(new ArrayList<TerminalMessage>(messages));

        messages.clear();

        return new ArrayDeque<>(list);
    }

    /**
     * Marks that an endpoint needs sending and stores the transaction's flow id and step id. Its
     * set-vars are appended to those already saved, not substituted for them.
     */
    public void saveEndpoints() {
        Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();

        endpointPreferences.saveNeedSendEndpoint(context, true);
        endpointPreferences.saveFlowId(context, transactionContext.getFlowId());
        endpointPreferences.saveStepId(context, transactionContext.getStepId());
        endpointPreferences.appendVariables(context, transactionContext.getSetVarList());
    }

    public void clearEndpoints(Context context) {
        endpointPreferences.clearEndpoint(context);
    }

    public List<AriaEntities.SetVar> getTransactionEntities() {
        return transactionContext.getFinVars();
    }

    /**
     * Public so callers can set the context directly. The value is kept for later messages and
     * later batches.
     */
    public void switchContext(ContextType ct) {
        logger.d(tag,"switchContext to " + ct);
        this.contextType = ct;
    }
}
