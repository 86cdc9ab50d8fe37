/*
 * Serves commands for the flow whose id is "PRIVAT_LOCAL", stored as the switcher local flow. If
 * no such record exists, getCommand has FlowSaver insert and read back the locally built scenario
 * through resetMainFlow, then passes the engine a copy of the cached flow. The cache is reused
 * only while its flow id is "PRIVAT_LOCAL"; otherwise the record is read again and cached with
 * flag false.
 */
package com.sdk.common.processing.flow;

import android.content.Context;

import app.flow.FlowEntity;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.exceptions.FlowException;
import com.sdk.common.processing.transactioncontext.MessageHandlerTransactionContext;

public class SwitcherLocalFlowHandler extends FlowBase {
    private final String tag = SwitcherLocalFlowHandler.class.getCanonicalName();

    public SwitcherLocalFlowHandler(FlowEngine flowEngine, FlowSaver flowSaver) {
        super(flowEngine, flowSaver);
    }

    private BaseFlowCommandDetails loadSwitcherLocalFlow() throws FlowException {
        try {
            // Reuse depends only on the fixed flow id, so a cached main or result flow always
            // forces a reread here.
            if(currentFlow != null
                    && currentFlow.getFlowId().equals("PRIVAT_LOCAL")) {
                return currentFlow.copy();
            } else {
                final FlowEntity flowEntity = flowStore.getSwitcherLocalFlow();
                final BaseFlowCommandDetails switcherLocalFlow = BaseFlowCommandDetails.fromRecord(flowEntity);
                if (switcherLocalFlow != null) {
                    setCurrentFlow(switcherLocalFlow, false);
                } else {
                    return null;
                }
            }
            return currentFlow.copy();
        } catch (Exception e) {
            // A failure reports ERROR_PARSE_FLOW without deleting any stored flows.
            throw new FlowException(FlowException.Reason.ERROR_PARSE_FLOW);
        }
    }

    private void saveSwitcherLocalFlow() {
        // resetMainFlow inserts the scenario from buildPrivatScenario and returns the switcher
        // local record, which is the one this handler loads.
        setCurrentFlow(flowSaver.resetMainFlow(),false);
        logger.d(tag, "saveSwitcherLocalFlow currentFlow = " + currentFlow.toString());
    }

    private boolean hasSwitcherLocalFlow() {
        final FlowEntity flowEntity = flowStore.getSwitcherLocalFlow();
        return flowEntity != null;
    }

    public AriaCommand getCommand(Context context,
                                  MessageHandlerTransactionContext transactionContext,
                                  TerminalMessage message) throws FlowException {
        // Without a stored record, the current flow and the last command are cleared and the
        // record is rebuilt before the engine is called.
        if(!hasSwitcherLocalFlow()) {
            setCurrentFlow(null, false);
            transactionContext.setLastCommand(null);
            saveSwitcherLocalFlow();
        }

        // The callback clears the first step on the cached currentFlow field, not on the argument
        // copy.
        return flowEngine.getCommand(() -> currentFlow.setFirstStep(null),
                loadSwitcherLocalFlow(), context, transactionContext, message);

    }
}
