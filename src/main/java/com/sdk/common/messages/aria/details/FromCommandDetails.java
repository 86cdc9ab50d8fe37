/*
 * Holds a FROM string; the copy constructor accepts null and then leaves from and every base field
 * null.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FromCommandDetails extends CommandDetails {
    @Expose
    @SerializedName("FROM")
    private String from;

    public FromCommandDetails(final FromCommandDetails commandDetails) {
        super(commandDetails);
        this.from = commandDetails != null ? commandDetails.from : null;
    }

    @Override
    public CommandDetails copy() {
        return new FromCommandDetails(this);
    }
}
