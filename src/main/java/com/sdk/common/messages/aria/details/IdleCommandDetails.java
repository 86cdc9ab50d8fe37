/*
 * Holds a form id, an options list and eight ECR_* strings: amount, currency, op, rnum, trn,
 * param, rrn and host id. All of them are Gson-mapped and settable. copy() returns this subtype
 * directly, and toString prints every field with short labels.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;

import java.util.List;

public class IdleCommandDetails extends CommandDetails {

    public IdleCommandDetails(final IdleCommandDetails commandDetails) {
        super(commandDetails);
        this.formId = commandDetails.formId;
        // The options list is shared, not copied, so adding to or removing from the copy's list
        // changes the source's list as well. FormCommandDetails, by contrast, builds a new list.
        this.options = commandDetails.options;
        this.ecrAmount = commandDetails.ecrAmount;
        this.ecrCurrency = commandDetails.ecrCurrency;
        this.ecrOp = commandDetails.ecrOp;
        this.ecrRnum = commandDetails.ecrRnum;
        this.ecrTrn = commandDetails.ecrTrn;
        this.ecrParam = commandDetails.ecrParam;
        this.ecrRrn = commandDetails.ecrRrn;
        // All ten fields are carried over. A field added to this class has to be added here too,
        // or copies will drop it.
        this.ecrHostId = commandDetails.ecrHostId;
    }

    /**
     * The return type is narrowed to IdleCommandDetails, so callers that hold this type need no
     * cast.
     */
    @Override
    public IdleCommandDetails copy() {
        return new IdleCommandDetails(this);
    }

    /**
     * Every field stays null until it is set. Gson omits null fields from its output unless it is
     * configured to serialize nulls.
     */
    @Expose
    @SerializedName("FORM_ID")
    private String formId;
    @Expose
    @SerializedName("OPTIONS")
    private List<Option> options;
    @Expose
    @SerializedName("ECR_AMT")
    private String ecrAmount;
    @Expose
    @SerializedName("ECR_CUR")
    private String ecrCurrency;
    @Expose
    @SerializedName("ECR_OP")
    private String ecrOp;
    @Expose
    @SerializedName("ECR_RNUM")
    private String ecrRnum;
    @Expose
    @SerializedName("ECR_TRN")
    private String ecrTrn;
    @Expose
    @SerializedName("ECR_PARAM")
    private String ecrParam;
    @Expose
    @SerializedName("ECR_RRN")
    private String ecrRrn;
    @Expose
    @SerializedName("ECR_HOSTID")
    private String ecrHostId;

    @Override
    public String toString() {
        // The labels differ from the field names and follow the setter parameters instead. options
        // prints as commandOptionList, and the ECR fields print as amt, cur, op, rNum, trn, param,
        // rrn and hostId.
        return "IdleCommandDetails(formId=" + this.getFormId() + ", commandOptionList=" + this.getOptions() + ", amt=" + this.getEcrAmount() + ", cur=" + this.getEcrCurrency() + ", op=" + this.getEcrOp() + ", rNum=" + this.getEcrRnum() + ", trn=" + this.getEcrTrn() + ", param=" + this.getEcrParam() + ", rrn=" + this.getEcrRrn() + ", hostId=" + this.getEcrHostId() + ")";
    }

    public String getFormId() {
        return this.formId;
    }

    public List<Option> getOptions() {
        return this.options;
    }

    public String getEcrAmount() {
        return this.ecrAmount;
    }

    public String getEcrCurrency() {
        return this.ecrCurrency;
    }

    public String getEcrOp() {
        return this.ecrOp;
    }

    public String getEcrRnum() {
        return this.ecrRnum;
    }

    public String getEcrTrn() {
        return this.ecrTrn;
    }

    public String getEcrParam() {
        return this.ecrParam;
    }

    public String getEcrRrn() {
        return this.ecrRrn;
    }

    public String getEcrHostId() {
        return this.ecrHostId;
    }

    public void setFormId(final String formId) {
        this.formId = formId;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list show up here.
     */
    public void setOptions(final List<Option> commandOptionList) {
        this.options = commandOptionList;
    }

    public void setEcrAmount(final String amt) {
        this.ecrAmount = amt;
    }

    public void setEcrCurrency(final String cur) {
        this.ecrCurrency = cur;
    }

    public void setEcrOp(final String op) {
        this.ecrOp = op;
    }

    public void setEcrRnum(final String rNum) {
        this.ecrRnum = rNum;
    }

    public void setEcrTrn(final String trn) {
        this.ecrTrn = trn;
    }

    public void setEcrParam(final String param) {
        this.ecrParam = param;
    }

    public void setEcrRrn(final String rrn) {
        this.ecrRrn = rrn;
    }

    public void setEcrHostId(final String hostId) {
        this.ecrHostId = hostId;
    }
}
