/*
 * A flow command with no fields of its own; all its state lives in BaseFlowCommandDetails.
 * createCopy returns a new LoadFlowCommandDetails built from this one through the parent's copy
 * constructor.
 */
package com.sdk.common.messages.aria.details;

public class LoadFlowCommandDetails extends BaseFlowCommandDetails {

    public LoadFlowCommandDetails(LoadFlowCommandDetails loadFlowCommandDetails) {
        super(loadFlowCommandDetails);
    }

    public LoadFlowCommandDetails() {
    }

    @Override
    public LoadFlowCommandDetails createCopy() {
        return new LoadFlowCommandDetails(this);
    }

    @Override
    public String toString() {
        // Prints the class name only, with none of the parent's state.
        return "LoadFlowCommandDetails()";
    }
}
