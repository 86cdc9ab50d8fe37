/*
 * Holds the fields SILENT, ERR_CODE, ERR_MESSAGE, ERR_STR_CODE, ECR and AMT_OTHER, each mapped by
 * Gson and settable. The no-argument constructor leaves every field null for setters or
 * deserialization to fill. copy() goes through the copy constructor, which treats the Ecr
 * differently from the strings.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Ecr;

public class EndTrxCommandDetails extends CommandDetails {

    public EndTrxCommandDetails(final EndTrxCommandDetails commandDetails) {
        super(commandDetails);
        this.errCode = commandDetails.errCode;
        this.errMessage = commandDetails.errMessage;
        this.errStrCode = commandDetails.errStrCode;
        this.silent = commandDetails.silent;
        // The String fields share their immutable values with the source. ecr, by contrast, is
        // rebuilt by passing the source's Ecr to the Ecr constructor, so the copy holds its own
        // Ecr object.
        this.ecr = new Ecr(commandDetails.ecr);
        this.amountOther = commandDetails.amountOther;
    }

    public EndTrxCommandDetails() {
    }

    @Override
    public CommandDetails copy() {
        return new EndTrxCommandDetails(this);
    }

    /**
     * silent is kept as a string, not a boolean, so whatever text the message carries is stored
     * unchanged.
     */
    @Expose
    @SerializedName("SILENT")
    private String silent;

    public String getSilent() {
        return this.silent;
    }

    @Expose
    @SerializedName("ERR_CODE")
    private String errCode;

    public String getErrCode() {
        return this.errCode;
    }

    @Expose
    @SerializedName("ERR_MESSAGE")
    private String errMessage;

    public String getErrMessage() {
        return this.errMessage;
    }

    @Expose
    @SerializedName("ERR_STR_CODE")
    private String errStrCode;

    public String getErrStrCode() {
        return this.errStrCode;
    }

    @Expose
    @SerializedName("ECR")
    private Ecr ecr;

    public Ecr getEcr() {
        return this.ecr;
    }

    @Expose
    @SerializedName("AMT_OTHER")
    private String amountOther;

    public String getAmountOther() {
        return this.amountOther;
    }

    public void setSilent(final String silent) {
        this.silent = silent;
    }

    public void setErrCode(final String errCode) {
        this.errCode = errCode;
    }

    public void setErrMessage(final String errMessage) {
        this.errMessage = errMessage;
    }

    public void setErrStrCode(final String errStrCode) {
        this.errStrCode = errStrCode;
    }

    /**
     * Stores the given Ecr reference without rebuilding it the way the copy constructor does, so
     * the caller and this object share it afterward.
     */
    public void setEcr(final Ecr ecr) {
        this.ecr = ecr;
    }

    public void setAmountOther(final String amountOther) {
        this.amountOther = amountOther;
    }

    @Override
    public String toString() {
        // Prints all six values, with ecr rendered through its own toString.
        return "EndTrxCommandDetails(silent=" + this.getSilent() + ", errCode=" + this.getErrCode() + ", errMessage=" + this.getErrMessage() + ", errStrCode=" + this.getErrStrCode() + ", ecr=" + this.getEcr() + ", amountOther=" + this.getAmountOther() + ")";
    }
}
