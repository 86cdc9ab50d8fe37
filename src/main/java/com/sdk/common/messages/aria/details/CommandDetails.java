/*
 * Base of the command detail types: holds CMD_ID, OP_TIMEOUT and TARGET and makes each subclass
 * provide copy(). Only commandId has a setter; target, being private, is set here only by the copy
 * constructor.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class CommandDetails {
    @Expose
    @SerializedName(value = "CMD_ID")
    protected String commandId;

    @Expose
    @SerializedName("OP_TIMEOUT")
    protected String opTimeout;

    @Expose
    @SerializedName(value = "TARGET")
    private String target;

    public CommandDetails() {}

    /**
     * A null source leaves all three fields null, so subclasses may pass a possibly null argument
     * to super().
     */
    public CommandDetails(final CommandDetails details) {
        if (details == null) {
            return;
        }
        commandId = details.commandId;
        opTimeout = details.opTimeout;
        target = details.target;
    }

    public abstract CommandDetails copy();

    public String getCommandId() {
        return commandId;
    }

    public String getOpTimeout() {
        return opTimeout;
    }

    public String getTarget() {
        return target;
    }

    public void setCommandId(final String commandId) {
        this.commandId = commandId;
    }

}
