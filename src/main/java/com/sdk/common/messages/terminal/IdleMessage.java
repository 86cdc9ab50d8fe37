/*
 * Holds string fields that Gson serializes under ECR_ keys, plus a list of local-logic commands
 * that has no @Expose. Operation, amount, currency and receipt number each have an offline twin
 * under the matching I_ECR_ key. buildSetVars first copies those four current values into their
 * twins, then turns the non-null current values, plus trn, into SetVar entries named by the I_ECR_
 * keys. The copy constructor and copy() make a shallow copy, so strings and the command list are
 * shared with the source.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;

import java.util.ArrayList;
import java.util.List;

public class IdleMessage extends TerminalMessage {

    public IdleMessage() {
    }

    /**
     * Copies every field, including the unexposed command list, after delegating to
     * TerminalMessage. If message is null, the early return leaves every field of this class null.
     */
    public IdleMessage(IdleMessage message) {
        super(message);
        if (message == null) return;
        this.operation = message.operation;
        this.offlineOperation = message.offlineOperation;
        this.amount = message.amount;
        this.offlineAmount = message.offlineAmount;
        this.currency = message.currency;
        this.offlineCurrency = message.offlineCurrency;
        this.receiptNum = message.receiptNum;
        this.offlineReceiptNum = message.offlineReceiptNum;
        this.rrn = message.rrn;
        this.merchantId = message.merchantId;
        this.mid = message.mid;

        // The list reference is shared, so adding to the copy's commands also changes the
        // original's list.
        this.commandsOfLocalLogic = message.commandsOfLocalLogic;
        this.ecrParam = message.ecrParam;
        this.trn = message.trn;
        this.origTrn = message.origTrn;
        this.ecrTrn = message.ecrTrn;

        this.token = message.token;
    }

    @Expose
    @SerializedName("ECR_OP")
    private String operation;
    /**
     * This field and the other I_ECR_ fields are overwritten by buildSetVars with their ECR_
     * counterparts, even when those counterparts are null.
     */
    @Expose
    @SerializedName("I_ECR_OP")
    private String offlineOperation;
    @Expose
    @SerializedName("ECR_AMT")
    private String amount;
    @Expose
    @SerializedName("I_ECR_AMT")
    private String offlineAmount;
    @Expose
    @SerializedName("ECR_CUR")
    private String currency;
    @Expose
    @SerializedName("I_ECR_CUR")
    private String offlineCurrency;
    @Expose
    @SerializedName("ECR_RNUM")
    private String receiptNum;
    @Expose
    @SerializedName("I_ECR_RNUM")
    private String offlineReceiptNum;
    @Expose
    @SerializedName("ECR_RRN")
    private String rrn;
    /**
     * Serialized as ECR_HOSTID, not ECR_MID; the ECR_MID key belongs to mid below.
     */
    @Expose
    @SerializedName("ECR_HOSTID")
    private String merchantId;


    @Expose
    @SerializedName("ECR_MID")
    private String mid;

    @Expose
    @SerializedName("ECR_PARAM")
    private String ecrParam;

    /**
     * Also emitted by buildSetVars as I_ECR_TRN, but it has no offline twin field.
     */
    @Expose
    @SerializedName("ECR_TRN")
    private String trn;

    /**
     * Serialized as ECR_TOKEN, while the ECR_TRN key belongs to trn; keep the two apart when
     * renaming.
     */
    @Expose
    @SerializedName("ECR_TOKEN")
    private String ecrTrn;

    /**
     * Serialized as ECR_REF_TOKEN and reached through getToken and setToken.
     */
    @Expose
    @SerializedName("ECR_REF_TOKEN")
    private String token;

    @Expose
    @SerializedName("ECR_ORIG_TRN")
    private String origTrn;

    private List<String> commandsOfLocalLogic;

    @Override
    public TerminalMessage copy() {
        return new IdleMessage(this);
    }

    /**
     * Returns a new list, possibly empty, of up to five SetVar entries in the fixed order
     * operation, amount, currency, receipt number, trn. Example: with amount "100", trn "7" and
     * the rest null, the result is [I_ECR_AMT=100, I_ECR_TRN=7]. In the same call offlineAmount
     * becomes "100" and the other three offline fields become null.
     */
    public List<SetVar> buildSetVars() {
        List<SetVar> resultSetVars = new ArrayList<SetVar>();

        // Side effect before the list is built: the offline twins are replaced by the current
        // values. Calling this twice therefore gives the same result both times.
        setOfflineAmount(amount);
        setOfflineCurrency(currency);
        setOfflineOperation(operation);
        setOfflineReceiptNum(receiptNum);

        // Null values are skipped rather than sent as empty variables; the variable names match
        // the JSON keys of the offline fields.
        if (getOperation() != null) {
            SetVar setVar = new SetVar("I_ECR_OP", getOperation());
            resultSetVars.add(setVar);
        }

        if (getAmount() != null) {
            SetVar setVar = new SetVar("I_ECR_AMT", getAmount());
            resultSetVars.add(setVar);
        }

        if (getCurrency() != null) {
            SetVar setVar = new SetVar("I_ECR_CUR", getCurrency());
            resultSetVars.add(setVar);
        }

        if (getReceiptNum() != null) {
            SetVar setVar = new SetVar("I_ECR_RNUM", getReceiptNum());
            resultSetVars.add(setVar);
        }
        // trn has no offline field, so only this SetVar records it.
        if (getTrn() != null) {
            SetVar setVar = new SetVar("I_ECR_TRN", getTrn());
            resultSetVars.add(setVar);
        }
        return resultSetVars;
    }

    /**
     * Getters and Setters
     */

    public String getOperation() {
        return operation;
    }

    public String getOfflineOperation() {
        return offlineOperation;
    }

    public String getAmount() {
        return amount;
    }

    public String getOfflineAmount() {
        return offlineAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOfflineCurrency() {
        return offlineCurrency;
    }

    public String getReceiptNum() {
        return receiptNum;
    }

    public String getOfflineReceiptNum() {
        return offlineReceiptNum;
    }

    public String getRrn() {
        return rrn;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMid() {
        return mid;
    }

    public String getEcrParam() {
        return ecrParam;
    }

    public String getTrn() {
        return trn;
    }

    public String getEcrTrn() {
        return ecrTrn;
    }

    public String getToken() {
        return token;
    }

    public String getOrigTrn() {
        return origTrn;
    }

    public List<String> getCommandsOfLocalLogic() {
        return commandsOfLocalLogic;
    }

    public void setOperation(final String operation) {
        this.operation = operation;
    }

    public void setOfflineOperation(final String offlineOperation) {
        this.offlineOperation = offlineOperation;
    }

    public void setAmount(final String amount) {
        this.amount = amount;
    }

    public void setOfflineAmount(final String offlineAmount) {
        this.offlineAmount = offlineAmount;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setOfflineCurrency(final String offlineCurrency) {
        this.offlineCurrency = offlineCurrency;
    }

    public void setReceiptNum(final String receiptNum) {
        this.receiptNum = receiptNum;
    }

    public void setOfflineReceiptNum(final String offlineReceiptNum) {
        this.offlineReceiptNum = offlineReceiptNum;
    }

    public void setRrn(final String rrn) {
        this.rrn = rrn;
    }

    public void setMerchantId(final String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMid(final String mid) {
        this.mid = mid;
    }

    public void setEcrParam(final String ecrParam) {
        this.ecrParam = ecrParam;
    }

    public void setTrn(final String trn) {
        this.trn = trn;
    }

    public void setEcrTrn(final String ecrTrn) {
        this.ecrTrn = ecrTrn;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setOrigTrn(final String origTrn) {
        this.origTrn = origTrn;
    }

    public void setCommandsOfLocalLogic(final List<String> commandsOfLocalLogic) {
        this.commandsOfLocalLogic = commandsOfLocalLogic;
    }

    @Override
    public String toString() {
        // Lists every field, including the command list that Gson may not serialize.
        return "IdleMessage(operation=" + this.getOperation() + ", offlineOperation=" + this.getOfflineOperation() + ", amount=" + this.getAmount() + ", offlineAmount=" + this.getOfflineAmount() + ", currency=" + this.getCurrency() + ", offlineCurrency=" + this.getOfflineCurrency() + ", receiptNum=" + this.getReceiptNum() + ", offlineReceiptNum=" + this.getOfflineReceiptNum() + ", rrn=" + this.getRrn() + ", merchantId=" + this.getMerchantId() + ", mid=" + this.getMid() + ", ecrParam=" + this.getEcrParam() + ", trn=" + this.getTrn() + ", ecrTrn=" + this.getEcrTrn() + ", token=" + this.getToken() + ", origTrn=" + this.getOrigTrn() + ", commandsOfLocalLogic=" + this.getCommandsOfLocalLogic() + ")";
    }
}
