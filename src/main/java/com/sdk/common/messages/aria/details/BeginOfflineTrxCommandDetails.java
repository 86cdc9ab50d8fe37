/*
 * Holds the AMT, CURR, EMV_TRX_TYPE, OP_TYPE and DK strings of a command, all replaceable through
 * setters, and copies itself through its copy constructor.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BeginOfflineTrxCommandDetails extends CommandDetails {
    /**
     * Amounts stay as the raw strings; nothing here parses or range-checks them.
     */
    @Expose
    @SerializedName("AMT")
    private String amount;

    @Expose
    @SerializedName("CURR")
    private String currency;

    @Expose
    @SerializedName("EMV_TRX_TYPE")
    private String emvTrxType;

    @Expose
    @SerializedName(value = "OP_TYPE")
    private String opType;

    @Expose
    @SerializedName("DK")
    private String dk;

    /**
     * Reads the source's fields directly after super(), so unlike the base constructor it needs a
     * non-null argument; all five strings are copied as is.
     */
    public BeginOfflineTrxCommandDetails(final BeginOfflineTrxCommandDetails details) {
        super(details);
        amount = details.amount;
        currency = details.currency;
        emvTrxType = details.emvTrxType;
        opType = details.opType;
        dk = details.dk;
    }

    @Override
    public CommandDetails copy() {
        return new BeginOfflineTrxCommandDetails(this);
    }

    public String getAmount() {
        return this.amount;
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

    public String getDk() {
        return this.dk;
    }

    public void setAmount(final String amount) {
        this.amount = amount;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setEmvTrxType(final String emvTrxType) {
        this.emvTrxType = emvTrxType;
    }

    public void setOpType(final String opType) {
        this.opType = opType;
    }

    public void setDk(final String dk) {
        this.dk = dk;
    }

    /**
     * Shows only the five fields declared here; command id, timeout and target from the base are
     * left out.
     */
    @Override
    public String toString() {
        return "BeginOfflineTrxCommandDetails(amt=" + getAmount() + ", curr=" + getCurrency() + ", evmTrxType=" + getEmvTrxType() + ", opType=" + getOpType() + ", dk=" + getDk() + ")";
    }
}
