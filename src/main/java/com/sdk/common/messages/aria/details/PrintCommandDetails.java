/*
 * Holds a COPIES count as a string and a RECEIPT string. copies is final and set only by the copy
 * constructor, while receipt can be replaced.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrintCommandDetails extends CommandDetails {
    @Expose
    @SerializedName("COPIES")
    private final String copies;

    @Expose
    @SerializedName("RECEIPT")
    private String receipt;

    /**
     * Needs a non-null source, since its fields are read after super().
     */
    public PrintCommandDetails(final PrintCommandDetails commandDetails) {
        super(commandDetails);
        copies = commandDetails.copies;
        receipt = commandDetails.receipt;
    }

    @Override
    public CommandDetails copy() {
        return new PrintCommandDetails(this);
    }

    @Override
    public String toString() {
        return "PrintCommandDetails(copies=" + getCopies() + ", receipt=" + getReceipt() + ")";
    }

    public String getCopies() {
        return this.copies;
    }

    public String getReceipt() {
        return this.receipt;
    }

    public void setReceipt(final String receipt) {
        this.receipt = receipt;
    }
}
