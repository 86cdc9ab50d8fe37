/*
 * Carries a command's DATA string map and ACTIONS list, which Gson maps to and from JSON through
 * the field annotations. copy() goes through the copy constructor, and that constructor first
 * passes the source to the parent class so it can copy its own state.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.sdk.common.messages.aria.entities.AriaEntities;

import java.util.List;
import java.util.Map;

public class DataCommandDetails extends CommandDetails {

    @SerializedName("DATA")
    @Expose
    private Map<String, String> data;

    @SerializedName("ACTIONS")
    @Expose
    private List<AriaEntities> actions;

    /**
     * The new object shares the same map and list instances as the source, so edits to their
     * contents show through both objects.
     */
    public DataCommandDetails(DataCommandDetails details) {
        super(details);
        this.data = details.data;
        this.actions = details.actions;
    }

    @Override
    public CommandDetails copy() {
        return new DataCommandDetails(this);
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<AriaEntities> getActions() {
        return actions;
    }

    public void setActions(List<AriaEntities> actions) {
        this.actions = actions;
    }

}
