/*
 * Holds the SET_VARS and ACTIONS of a command, both filled from JSON by Gson through the annotated
 * fields. copy() returns a new instance via the copy constructor, which first hands the source to
 * the parent class.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.sdk.common.messages.aria.entities.AriaEntities;

import java.util.List;

public class NoOpDetails extends CommandDetails {

    @SerializedName("SET_VARS")
    @Expose
    private List<AriaEntities.SetVar> setVars;

    @SerializedName("ACTIONS")
    @Expose
    private List<AriaEntities> actions;

    public NoOpDetails() {}

    /**
     * Only the list references are copied, so the original and the copy share the same SetVar and
     * AriaEntities objects.
     */
    public NoOpDetails(NoOpDetails details) {
        super(details);
        this.setVars = details.setVars;
        this.actions = details.actions;
    }

    @Override
    public CommandDetails copy() {
        return new NoOpDetails(this);
    }

    public List<AriaEntities.SetVar> getSetVars() {
        return setVars;
    }

    public void setSetVars(List<AriaEntities.SetVar> setVars) {
        this.setVars = setVars;
    }

    public List<AriaEntities> getActions() {
        return actions;
    }

    public void setActions(List<AriaEntities> actions) {
        this.actions = actions;
    }

}
