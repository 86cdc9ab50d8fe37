/*
 * Names a VARIABLE and carries DATA for it, both Gson-mapped strings with setters, plus the
 * inherited commandId. The no-argument constructor gives an empty instance for callers to fill.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetDataVariableCommandDetails extends CommandDetails {

    public GetDataVariableCommandDetails() {
        super();
    }

    public GetDataVariableCommandDetails(final GetDataVariableCommandDetails commandDetails) {
        super(commandDetails);
        // commandId belongs to the parent and is assigned again here after super(...) has run.
        this.commandId = commandDetails.commandId;
        this.data = commandDetails.data;
        this.variable = commandDetails.variable;
    }

    @Override
    public CommandDetails copy() {
        return new GetDataVariableCommandDetails(this);
    }

    @Expose
    @SerializedName("DATA")
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Expose
    @SerializedName("VARIABLE")
    private String variable;

    public String getVariable() {
        return this.variable;
    }

    /**
     * Accepts null, and Gson by default leaves null fields out of its output.
     */
    public void setVariable(String variable) {
        this.variable = variable;
    }
}
