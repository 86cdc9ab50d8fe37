/*
 * Carries one receipt number under the Gson key RCPT_NO. It can be set after construction and is
 * copied with the parent's state by copy().
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReceiptNumberCommandDetails extends CommandDetails {

    public ReceiptNumberCommandDetails(final ReceiptNumberCommandDetails commandDetails) {
        super(commandDetails);
        this.receiptNo = commandDetails.receiptNo;
    }

    @Override
    public CommandDetails copy() {
        return new ReceiptNumberCommandDetails(this);
    }

    @Expose
    @SerializedName("RCPT_NO")
    private String receiptNo;

    public String getReceiptNo() {
        return this.receiptNo;
    }

    /**
     * Accepts null, and Gson by default leaves null fields out of its output.
     */
    public void setReceiptNo(String rcptNo) {
        this.receiptNo = rcptNo;
    }

}
