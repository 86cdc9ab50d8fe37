/*
 * Carries a single final TID string, readable through getTid and copied with the parent's state by
 * copy(). It has no setter, so it cannot change after construction.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TerminalIdCommandDetails extends CommandDetails {

    public TerminalIdCommandDetails(final TerminalIdCommandDetails commandDetails) {
        super(commandDetails);
        this.tid = commandDetails.tid;
    }

    @Expose
    @SerializedName("TID")
    private final String tid;

    public String getTid() {
        return tid;
    }

    @Override
    public CommandDetails copy() {
        return new TerminalIdCommandDetails(this);
    }
}
