/*
 * Carries a single final FROM string, copied with the parent's state by copy(). It has no setter,
 * so it cannot change after construction.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SourceCommandDetails extends CommandDetails {

    public SourceCommandDetails(final SourceCommandDetails commandDetails) {
        super(commandDetails);
        this.from = commandDetails.from;
    }

    @Override
    public CommandDetails copy() {
        return new SourceCommandDetails(this);
    }

    @Expose
    @SerializedName("FROM")
    private final String from;

    public String getFrom() {
        return this.from;
    }
}
