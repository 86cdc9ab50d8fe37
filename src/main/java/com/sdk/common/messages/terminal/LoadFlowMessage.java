/*
 * Flow message that adds a flow ID and a flow hash, serialized by Gson as FLOW_ID and FLOW_HASH,
 * on top of the details held by FlowMessage.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadFlowMessage extends FlowMessage {

    public LoadFlowMessage() {
    }

    public LoadFlowMessage(LoadFlowMessage message) {
        // super shares the details reference. The message must be non-null, because both fields
        // are read without a guard.
        super(message);
        this.flowId = message.flowId;
        this.flowHash = message.flowHash;
    }

    @Expose
    @SerializedName("FLOW_ID")
    private String flowId;

    @Expose
    @SerializedName("FLOW_HASH")
    private String flowHash;

    @Override
    public TerminalMessage copy() {
        return new LoadFlowMessage(this);
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowHash() {
        return flowHash;
    }

    public void setFlowId(final String flowId) {
        this.flowId = flowId;
    }

    public void setFlowHash(final String flowHash) {
        this.flowHash = flowHash;
    }

    @Override
    public String toString() {
        // Prints only the two fields declared here; the inherited details do not appear, because
        // FlowMessage's toString is not called.
        return "LoadFlowMessage(flowId=" + this.getFlowId() + ", flowHash=" + this.getFlowHash() + ")";
    }
}
