/*
 * Holds the AMT, CURR, EMV_TRX_TYPE and OP_TYPE strings of a command, plus AMT_OTHER, SPIN and DK.
 * The only constructor copies another instance, so the four final fields keep the source's values
 * for the object's life.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BeginEmvTrxCommandDetails extends CommandDetails {
    @Expose
    @SerializedName("AMT")
    private final String amount;

    @Expose
    @SerializedName("AMT_OTHER")
    private String amountOther;

    @Expose
    @SerializedName("CURR")
    private final String currency;

    @Expose
    @SerializedName("EMV_TRX_TYPE")
    private final String emvTrxType;

    @Expose
    @SerializedName("OP_TYPE")
    private final String opType;

    @Expose
    @SerializedName("SPIN")
    private String spin;

    @Expose
    @SerializedName("DK")
    private String dk;

    /**
     * Copies every field plus the base command fields; the argument must be non-null because its
     * fields are read directly after super() returns.
     */
    public BeginEmvTrxCommandDetails(final BeginEmvTrxCommandDetails commandDetails) {
        super(commandDetails);
        amount = commandDetails.amount;
        amountOther = commandDetails.amountOther;
        currency = commandDetails.currency;
        emvTrxType = commandDetails.emvTrxType;
        opType = commandDetails.opType;
        spin = commandDetails.spin;
        dk = commandDetails.dk;
    }

    @Override
    public CommandDetails copy() {
        return new BeginEmvTrxCommandDetails(this);
    }

    public String getAmount() {
        return this.amount;
    }

    public String getAmountOther() {
        return this.amountOther;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getEmvTrxType() {
        return this.emvTrxType;
    }

    public String getOpType() {
        return this.opType;
    }

    public String getSpin() {
        return this.spin;
    }

    public String getDk() {
        return this.dk;
    }

    /**
     * amountOther, spin and dk are the only fields with setters; everything else stays as copied.
     */
    public void setAmountOther(final String amountOther) {
        this.amountOther = amountOther;
    }

    public void setSpin(final String spin) {
        this.spin = spin;
    }

    public void setDk(final String dk) {
        this.dk = dk;
    }

    @Override
    public String toString() {
        return "BeginEmvTrxCommandDetails(amount=" + getAmount() + ", amountOther=" + getAmountOther() + ", currency=" + getCurrency() + ", emvTrxType=" + getEmvTrxType() + ", opType=" + getOpType() + ", SPIN=" + getSpin() + ", dk=" + getDk() + ")";
    }
}
