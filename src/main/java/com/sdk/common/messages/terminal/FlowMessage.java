/*
 * Abstract base for terminal messages that carry one BaseFlowCommandDetails object, which the copy
 * constructor hands on to subclasses; it does not override copy() itself.
 */
package com.sdk.common.messages.terminal;

import com.sdk.common.messages.aria.details.BaseFlowCommandDetails;

public abstract class FlowMessage extends TerminalMessage {

    public FlowMessage(FlowMessage message) {
        super(message);
        // The copy shares the same details object with the original instead of cloning it. The
        // message must be non-null, because its details are read without a guard.
        this.details = message.details;
    }

    public FlowMessage() {
    }

    private BaseFlowCommandDetails details;

    public BaseFlowCommandDetails getDetails() {
        return details;
    }

    public void setDetails(final BaseFlowCommandDetails details) {
        this.details = details;
    }

    @Override
    public String toString() {
        return "FlowMessage(details=" + this.getDetails() + ")";
    }
}
