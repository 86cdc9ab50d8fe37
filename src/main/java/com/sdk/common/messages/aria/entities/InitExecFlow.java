/*
 * Pairs a FLOW_ID with a FLOW_HASH for Gson serialization, and adds a copy constructor and plain
 * accessors.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InitExecFlow {
    @SerializedName("FLOW_ID")
    @Expose
    private String flowId;

    @SerializedName("FLOW_HASH")
    @Expose
    private String flowHash;

    public InitExecFlow(String flowId, String flowHash) {
        this.flowId = flowId;
        this.flowHash = flowHash;
    }

    /**
     * Both fields are immutable strings, so the copy is fully independent of the source.
     */
    public InitExecFlow(InitExecFlow initExecFlow) {
        this.flowId = initExecFlow.flowId;
        this.flowHash = initExecFlow.flowHash;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowHash() {
        return flowHash;
    }

    public void setFlowHash(String flowHash) {
        this.flowHash = flowHash;
    }
}
