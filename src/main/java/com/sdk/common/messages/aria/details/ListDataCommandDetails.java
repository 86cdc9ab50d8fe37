/*
 * Holds LIST and DATA strings, a METHOD taken from HashMethod and a list of ACTIONS entries. The
 * copy constructor copies each reference, so a copy shares the actions list with its source.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.AriaEntities;

import java.util.List;

public class ListDataCommandDetails extends CommandDetails {
    @Expose
    @SerializedName(value = "LIST")
    private String list;

    @Expose
    @SerializedName(value = "DATA")
    private String data;

    @Expose
    @SerializedName(value = "METHOD")
    private HashMethod method;

    @Expose
    @SerializedName(value = "ACTIONS")
    private List<AriaEntities> actions;

    /**
     * The argument must be non-null, since its fields are read directly after super().
     */
    public ListDataCommandDetails(final ListDataCommandDetails details) {
        super(details);
        list = details.list;
        data = details.data;
        method = details.method;
        actions = details.actions;
    }

    @Override
    public CommandDetails copy() {
        return new ListDataCommandDetails(this);
    }

    public String getList() {
        return this.list;
    }

    public String getData() {
        return this.data;
    }

    public HashMethod getMethod() {
        return this.method;
    }

    public List<AriaEntities> getActions() {
        return this.actions;
    }

    public void setList(final String list) {
        this.list = list;
    }

    public void setData(final String data) {
        this.data = data;
    }

    public void setMethod(final HashMethod method) {
        this.method = method;
    }

    public void setActions(final List<AriaEntities> actions) {
        this.actions = actions;
    }

    /**
     * For both constants getValue returns the same text as name(), so either form gives the same
     * string.
     */
    public enum HashMethod {
        SHA256("SHA256"), STR_PREFIX("STR_PREFIX");

        private final String value;

        HashMethod(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
