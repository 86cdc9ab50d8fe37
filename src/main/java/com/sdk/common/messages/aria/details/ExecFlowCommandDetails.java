/*
 * A flow command with no fields of its own; all its state lives in BaseFlowCommandDetails.
 * createCopy returns a new ExecFlowCommandDetails built from this one through the parent's copy
 * constructor.
 */
package com.sdk.common.messages.aria.details;

public class ExecFlowCommandDetails extends BaseFlowCommandDetails {

    public ExecFlowCommandDetails(ExecFlowCommandDetails execFlowCommandDetails) {
        super(execFlowCommandDetails);
    }

    public ExecFlowCommandDetails() {
    }

    @Override
    public ExecFlowCommandDetails createCopy() {
        return new ExecFlowCommandDetails(this);
    }

    @Override
    public String toString() {
        // Prints the class name only, with none of the parent's state.
        return "ExecFlowCommandDetails()";
    }
}
