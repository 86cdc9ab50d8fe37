/*
 * Carries one value under the Gson key LK, read through getLinkKey and written through setLinkKey.
 * copy() duplicates it along with the parent's state.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LinkKeyCommandDetails extends CommandDetails {

    public LinkKeyCommandDetails(final LinkKeyCommandDetails commandDetails) {
        super(commandDetails);
        this.linkKey = commandDetails.linkKey;
    }

    @Override
    public CommandDetails copy() {
        return new LinkKeyCommandDetails(this);
    }

    /**
     * Unlike the final single-value fields in several sibling classes, this one is not final and
     * can be replaced after construction.
     */
    @Expose
    @SerializedName("LK")
    private String linkKey;

    public String getLinkKey() {
        return this.linkKey;
    }

    public void setLinkKey(String linkKey) {
        this.linkKey = linkKey;
    }
}
