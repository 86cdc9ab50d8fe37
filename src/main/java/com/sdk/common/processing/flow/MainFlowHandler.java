/*
 * Drives the main flow for offline processing. It loads the stored main flow, caches it through
 * FlowBase's currentFlow and hands a copy to the shared FlowEngine to get a command for each
 * terminal message. Before a command is returned it is filled in from the current flow: dk for
 * card reads, the command id for info, load and finish commands, spin for EMV starts, and the
 * matching template for prints. saveMainFlow stores a flow from an exec message and makes it
 * current. Later getCommand calls then find it in the store.
 */
package com.sdk.common.processing.flow;

import android.content.Context;
import android.util.Log;

import app.flow.FlowEntity;
import com.sdk.common.messages.aria.commands.BeginEmvTransactionCommand;
import com.sdk.common.messages.aria.commands.FinishCommand;
import com.sdk.common.messages.aria.commands.InfoResponseCommand;
import com.sdk.common.messages.aria.commands.LoadFlowCommand;
import com.sdk.common.messages.aria.commands.PreparedReadCardCommand;
import com.sdk.common.messages.aria.commands.PrintCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails.FlowTemplate;
import com.sdk.common.messages.aria.details.CommandDetails;
import com.sdk.common.messages.aria.details.ReadCardCommandDetails;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.exceptions.FlowException;
import com.sdk.common.processing.exceptions.FlowProcessingException;
import com.sdk.common.processing.transactioncontext.MessageHandlerTransactionContext;

import java.util.List;
import java.util.Objects;

/**
 * currentFlow, currentFlowId, flowStore, flowEngine, flowSaver and logger are inherited from
 * FlowBase, not declared here.
 */
public class MainFlowHandler extends FlowBase {
    private final String tag = MainFlowHandler.class.getCanonicalName();

    public MainFlowHandler(FlowEngine flowEngine, FlowSaver flowSaver) {
        super(flowEngine, flowSaver);
    }

    /**
     * Load saved flow, firstly checking current state
     * @return BaseFlowCommandDetails
     * @throws FlowException ERROR_PARSE_FLOW
     */
    private BaseFlowCommandDetails loadCurrentFlow() throws FlowException {

        try {
            // The cache is used only while its id equals currentFlowId. Otherwise the main flow is
            // read from the store and cached with flag true, which is the same flag saveMainFlow
            // uses.
            if (currentFlow != null
                    && Objects.equals(currentFlow.getFlowId(), currentFlowId)) {
                return currentFlow.copy();
            } else {
                final FlowEntity flowEntity = flowStore.getMainFlow();
                final BaseFlowCommandDetails mainFlow = BaseFlowCommandDetails.fromRecord(flowEntity);
                if (mainFlow != null) {
                    setCurrentFlow(mainFlow, true);
                } else {
                    return null;
                }
            }
            return currentFlow.copy();
        } catch (Exception e) {
            // Any failure, parsing included, deletes every stored flow before ERROR_PARSE_FLOW is
            // thrown. After that, hasSavedFlow no longer sees a main flow.
            flowStore.deleteAllFlows();
            throw new FlowException(FlowException.Reason.ERROR_PARSE_FLOW);
        }
    }

    private boolean hasSavedFlow() {
        final FlowEntity flowEntity = flowStore.getMainFlow();
        return flowEntity != null;
    }

    /**
     * Prepare command for sending, add necessary fields
     * @param command AriaCommand<?>
     * @return AriaCommand<?> command
     * @throws FlowException ERROR_PARSE_FLOW
     */
    private AriaCommand prepareCommand(AriaCommand command) throws FlowException {

        // Card reads get dk from the current flow and are then wrapped in PreparedReadCardCommand.
        // The wrapper is returned in place of the original.
        if(command instanceof ReadCardCommand) {
            ReadCardCommand readCardCommand = (ReadCardCommand) command;
            ReadCardCommandDetails details = readCardCommand.getDetails();
            details.setDk(getFlowTemplateName());
            return new PreparedReadCardCommand(readCardCommand);
        }

        // These three command types get the current flow's command id. The value is an empty
        // string when no main flow is stored.
        if(command instanceof InfoResponseCommand)
            command.getDetails().setCommandId(getFlowTerminalId());

        if(command instanceof LoadFlowCommand)
            command.getDetails().setCommandId(getFlowTerminalId());

        if(command instanceof FinishCommand)
            command.getDetails().setCommandId(getFlowTerminalId());

        // Each helper below calls loadCurrentFlow on its own, so one command can trigger more than
        // one load.
        if(command instanceof BeginEmvTransactionCommand)
            ((BeginEmvTransactionCommand) command).getDetails().setSpin(getFlowMessageId());

        if(command instanceof PrintCommand) {
            PrintCommand printCommand = (PrintCommand) command;
            // findTemplate returns null when no template id matches. That null is set on the
            // command as it is.
            printCommand.getDetails().setTemplates(findTemplate(printCommand.getDetails().getTemplate()));
            return command;
        }
        return command;
    }

    private String getFlowMessageId() throws FlowException {
        BaseFlowCommandDetails currentFlow = loadCurrentFlow();
        if (currentFlow != null) {
            return currentFlow.getSpin();
        }
        return "";
    }

    private String getFlowTemplateName() throws FlowException {
        BaseFlowCommandDetails currentFlow = loadCurrentFlow();
        if (currentFlow != null) {
            return currentFlow.getDk();
        }
        return "";
    }

    private String getFlowTerminalId() throws FlowException {
        CommandDetails currentFlow = loadCurrentFlow();
        if (currentFlow != null) {
            return currentFlow.getCommandId();
        }
        return "";
    }

    /**
     * Linear search of the flow's templates by id. The first match wins. A missing flow, template
     * list or match gives null.
     */
    private FlowTemplate findTemplate(String templateId) throws FlowException {
        BaseFlowCommandDetails currentFlow = loadCurrentFlow();
        if (currentFlow != null) {
            List<FlowTemplate> templates = currentFlow.getTemplates();
            if (templates != null) {
                for (FlowTemplate template : templates) {
                    if (templateId.equals(template.getTemplateId())) {
                        return template;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Save flow received with a flow message and make it current.
     * @param context Context
     * @param flow    BaseFlowCommandDetails
     * @throws FlowProcessingException ERROR_PROCESSING
     */
    public void saveMainFlow(Context context, BaseFlowCommandDetails flow) throws FlowProcessingException {

        // The returned flow is either the stored complete flow or the merged update. Either way it
        // becomes current with flag true.
        final BaseFlowCommandDetails savedFlow = flowSaver.saveAndUpdateFlow(context, flow);

        setCurrentFlow(savedFlow, true);

        logger.d(tag, "saveMainFlow currentFlow = " + currentFlow.toString());
    }

    /**
     * If a saved flow exists, get the command for the message from the flow engine and prepare it,
     * otherwise clear the current flow and the last command.
     * @param context context
     * @param transactionContext MessageHandlerTransactionContext
     * @param message TerminalMessage
     * @return AriaCommand
     * @throws FlowException ERROR_PARSE_FLOW, ERROR_HAS_NOT_FLOW_IN_DB
     */
    public AriaCommand getCommand(Context context,
                                  MessageHandlerTransactionContext transactionContext,
                                  TerminalMessage message) throws FlowException {

        // Presence is checked in the store, not the cache. With no main flow, both the current
        // flow and the transaction's last command are cleared before ERROR_HAS_NOT_FLOW_IN_DB.
        if (hasSavedFlow()) {
            // The callback clears the first step on the cached currentFlow field, not on the
            // loaded argument passed alongside it.
            final AriaCommand command = flowEngine.getCommand(
                    () -> currentFlow.setFirstStep(null),
                    loadCurrentFlow(), context, transactionContext, message
            );
            return prepareCommand(command);
        } else {
            setCurrentFlow(null, true);
            transactionContext.setLastCommand(null);
            throw new FlowException(FlowException.Reason.ERROR_HAS_NOT_FLOW_IN_DB);
        }
    }

    /**
     * Returns the flow's offline value. It returns false when no main flow exists or loading
     * fails; such failures are logged, not thrown.
     */
    public boolean isFlowFinished() {
        try {
            final BaseFlowCommandDetails currentFlow = loadCurrentFlow();
            if (currentFlow == null) {
                return false;
            } else {
                return currentFlow.getOffline();
            }
        } catch (FlowException e) {
            logger.e(tag, Log.getStackTraceString(e));
            return false;
        }
    }
}
