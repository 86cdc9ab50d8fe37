/*
 * Serves commands for the flow whose id is "RZD_LOCAL", stored as the result local flow. If no
 * such record exists, getCommand first has FlowSaver insert the locally built scenario, so the
 * engine always gets a flow to work from. The cached currentFlow is reused only while its id is
 * "RZD_LOCAL"; otherwise the record is read again and cached with flag false.
 */
package com.sdk.common.processing.flow;

import android.content.Context;

import app.flow.FlowEntity;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.exceptions.FlowException;
import com.sdk.common.processing.transactioncontext.MessageHandlerTransactionContext;

public class ResultLocalFlowHandler extends FlowBase {
    private final String tag = ResultLocalFlowHandler.class.getCanonicalName();

    public ResultLocalFlowHandler(FlowEngine flowEngine, FlowSaver flowSaver) {
        super(flowEngine, flowSaver);
    }

    private BaseFlowCommandDetails loadResultLocalFlow() throws FlowException {
        try {
            // Reuse depends only on the fixed flow id, not on currentFlowId as in the main
            // handler.
            if(currentFlow != null
                    && currentFlow.getFlowId().equals("RZD_LOCAL")) {
                return currentFlow.copy();
            } else {
                final FlowEntity flowEntity = flowStore.getResultLocalFlow();
                final BaseFlowCommandDetails resultLocalFlow = BaseFlowCommandDetails.fromRecord(flowEntity);
                if (resultLocalFlow != null) {
                    setCurrentFlow(resultLocalFlow, false);
                } else {
                    return null;
                }
            }
            return currentFlow.copy();
        } catch (Exception e) {
            // Unlike the main handler, a failure here leaves the stored flows in place and only
            // reports ERROR_PARSE_FLOW.
            throw new FlowException(FlowException.Reason.ERROR_PARSE_FLOW);
        }
    }

    /**
     * resetLocalFlow inserts the scenario and returns the record read back, which becomes current.
     */
    private void saveResultLocalFlow() {
        setCurrentFlow(flowSaver.resetLocalFlow(), false);
        logger.d(tag, "saveResultLocalFlow currentFlow = " + currentFlow.toString());
    }

    private boolean hasResultLocalFlow() {
        final FlowEntity flowEntity = flowStore.getResultLocalFlow();
        return flowEntity != null;
    }

    public AriaCommand getCommand(Context context,
                                  MessageHandlerTransactionContext transactionContext,
                                  TerminalMessage message) throws FlowException {
        // A missing record clears the current flow and the last command before one is rebuilt. The
        // engine then always runs against a freshly inserted flow.
        if(!hasResultLocalFlow()) {
            setCurrentFlow(null, false);
            transactionContext.setLastCommand(null);
            saveResultLocalFlow();
        }

        // The callback clears the first step on the cached field, not on the copy handed to the
        // engine.
        return flowEngine.getCommand(() -> currentFlow.setFirstStep(null),
                loadResultLocalFlow(), context, transactionContext, message);

    }
}
