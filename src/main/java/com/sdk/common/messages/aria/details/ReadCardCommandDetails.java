/*
 * Holds the parameters of a card-reading command: AMT, AMT_OTHER, CURR, EMV_TERM_CAPS and
 * EMV_TRX_TYPE, the CTLS, ICC, MAGSTRIPE, MANUAL_ENTRY and REFRESH strings, a form id, an options
 * list and DK. Instances come from the positional constructor or from copying another one. Every
 * field except dk is final, so dk is the only value that can change afterwards.
 * isIgnorMagstripeError turns the IGNOR_MAGSTRIPE_ERROR string into a boolean.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;

import java.util.List;

public class ReadCardCommandDetails extends CommandDetails {
    @Expose
    @SerializedName("AMT")
    private final String amount;

    @Expose
    @SerializedName("AMT_OTHER")
    private final String amountOther;

    @Expose
    @SerializedName("CTLS")
    private final String ctls;

    @Expose
    @SerializedName("CURR")
    private final String currency;

    @Expose
    @SerializedName("EMV_TERM_CAPS")
    private final String emvTermCaps;

    @Expose
    @SerializedName("EMV_TRX_TYPE")
    private final String emvTrxType;

    @Expose
    @SerializedName("ICC")
    private final String icc;

    @Expose
    @SerializedName("MAGSTRIPE")
    private final String magstripe;

    @Expose
    @SerializedName("MANUAL_ENTRY")
    private final String manualEntry;

    @Expose
    @SerializedName("REFRESH")
    private final String refresh;

    @Expose
    @SerializedName("DK")
    private String dk;

    @Expose
    @SerializedName("FORM_ID")
    private final String formId;

    @Expose
    @SerializedName("OPTIONS")
    private final List<Option> options;

    @SerializedName("IGNOR_MAGSTRIPE_ERROR")
    private final String ignorMagstripeError;

    /**
     * Copies every field as is; options is passed by reference, so the copy and source see the
     * same list. The source must be non-null.
     */
    public ReadCardCommandDetails(final ReadCardCommandDetails commandDetails) {
        super(commandDetails);
        amount = commandDetails.amount;
        amountOther = commandDetails.amountOther;
        ctls = commandDetails.ctls;
        currency = commandDetails.currency;
        emvTermCaps = commandDetails.emvTermCaps;
        emvTrxType = commandDetails.emvTrxType;
        icc = commandDetails.icc;
        magstripe = commandDetails.magstripe;
        manualEntry = commandDetails.manualEntry;
        dk = commandDetails.dk;
        formId = commandDetails.formId;
        refresh = commandDetails.refresh;
        options = commandDetails.options;
        ignorMagstripeError = commandDetails.ignorMagstripeError;
    }

    /**
     * Parameters do not follow the field declarations: dk comes right after emvTermCaps, and
     * formId comes before refresh. Every parameter except options is a String, so swapped
     * arguments still compile. Base fields stay null.
     */
    public ReadCardCommandDetails(final String amount, final String amountOther, final String ctls, final String currency, final String emvTermCaps, final String dk, final String emvTrxType, final String icc, final String magstripe, final String manualEntry, final String formId, final String refresh, final List<Option> options, final String ignorMagstripeError) {
        this.amount = amount;
        this.amountOther = amountOther;
        this.ctls = ctls;
        this.currency = currency;
        this.emvTermCaps = emvTermCaps;
        this.dk = dk;
        this.emvTrxType = emvTrxType;
        this.icc = icc;
        this.magstripe = magstripe;
        this.manualEntry = manualEntry;
        this.formId = formId;
        this.refresh = refresh;
        this.options = options;
        this.ignorMagstripeError = ignorMagstripeError;
    }

    /**
     * True only for the exact string "1"; null, "0" or "true" all give false. Calling equals on
     * the constant keeps a null field from throwing.
     */
    public boolean isIgnorMagstripeError() {
        return "1".equals(ignorMagstripeError);
    }

    @Override
    public CommandDetails copy() {
        return new ReadCardCommandDetails(this);
    }

    public String getAmount() {
        return this.amount;
    }

    public String getAmountOther() {
        return this.amountOther;
    }

    public String getCtls() {
        return this.ctls;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getEmvTermCaps() {
        return this.emvTermCaps;
    }

    public String getEmvTrxType() {
        return this.emvTrxType;
    }

    public String getIcc() {
        return this.icc;
    }

    public String getMagstripe() {
        return this.magstripe;
    }

    public String getManualEntry() {
        return this.manualEntry;
    }

    public String getRefresh() {
        return this.refresh;
    }

    public String getDk() {
        return this.dk;
    }

    public String getFormId() {
        return this.formId;
    }

    public List<Option> getOptions() {
        return this.options;
    }

    public String getIgnorMagstripeError() {
        return this.ignorMagstripeError;
    }

    public void setDk(final String dk) {
        this.dk = dk;
    }

    /**
     * Includes every field declared here but none of the base command fields.
     */
    @Override
    public String toString() {
        return "ReadCardCommandDetails(amount=" + getAmount() + ", amountOther=" + getAmountOther() + ", CTLS=" + getCtls() + ", currency=" + getCurrency() + ", emvTermCaps=" + getEmvTermCaps() + ", emvTrxType=" + getEmvTrxType() + ", ICC=" + getIcc() + ", magstripe=" + getMagstripe() + ", manualEntry=" + getManualEntry() + ", refresh=" + getRefresh() + ", dk=" + getDk() + ", formId=" + getFormId() + ", options=" + getOptions() + ", ignorMagstripeError=" + getIgnorMagstripeError() + ")";
    }
}
