/*
 * Describes a form through the Gson keys FORM_ID, IGNORE_ERROR, REFRESH, DK, MELODY and OPTIONS,
 * exposed through getters only. copy() returns an object whose options list is a new list.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;

import java.util.ArrayList;
import java.util.List;

public class FormCommandDetails extends CommandDetails {

    public FormCommandDetails(final FormCommandDetails details) {
        super(details);
        this.formId = details.formId;
        this.ignoreError = details.ignoreError;
        this.dk = details.dk;
        this.melody = details.melody;
        this.refresh = details.refresh;
        // A null list stays null. Otherwise each Option is passed to the Option copy constructor
        // and added to a new ArrayList. For example, a source with two options gives a copy
        // holding a new list of two new Option objects, so adding to or removing from it leaves
        // the source's list unchanged.
        if (details.options != null) {
            this.options = new ArrayList<>();
            for (Option option : details.options) {
                options.add(new Option(option));
            }
        }
    }

    @Expose
    @SerializedName("IGNORE_ERROR")
    private final String ignoreError;

    public String getIgnoreError() {
        return this.ignoreError;
    }

    @Expose
    @SerializedName("FORM_ID")
    private final String formId;

    public String getFormId() {
        return this.formId;
    }

    /**
     * refresh and melody are not final but have no setters, so only the copy constructor or
     * deserialization sets them.
     */
    @Expose
    @SerializedName("REFRESH")
    private String refresh;

    public String getRefresh() {
        return this.refresh;
    }

    @Expose
    @SerializedName("DK")
    private final String dk;

    public String getDk() {
        return this.dk;
    }

    @Expose
    @SerializedName("OPTIONS")
    private List<Option> options;

    /**
     * Returns the live list, so callers can change this instance's options through it.
     */
    public List<Option> getOptions() {
        return this.options;
    }

    @Override
    public CommandDetails copy() {
        return new FormCommandDetails(this);
    }

    @Expose
    @SerializedName("MELODY")
    private String melody;

    public String getMelody() {
        return melody;
    }
}
