/*
 * Identifies a flow and a step by flowId and stepId, plus the inherited commandId, all of which
 * can be set. The no-argument constructor gives an empty instance, and copy() carries those three
 * values into a new object.
 */
package com.sdk.common.messages.aria.details;

import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;

import java.util.List;

public class SetFlowStepCommandDetails extends CommandDetails {

    public SetFlowStepCommandDetails() {
        super();
    }

    public SetFlowStepCommandDetails(final SetFlowStepCommandDetails commandDetails) {
        super(commandDetails);
        // commandId belongs to the parent and is assigned again here after super(...) has run.
        this.commandId = commandDetails.commandId;
        this.flowId = commandDetails.flowId;
        this.stepId = commandDetails.stepId;
    }

    @Override
    public CommandDetails copy() {
        return new SetFlowStepCommandDetails(this);
    }

    private String flowId;

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    private String stepId;

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    private List<SetVar> entries;

}
