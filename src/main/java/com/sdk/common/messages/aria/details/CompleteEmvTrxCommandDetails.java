/*
 * Holds six strings that Gson maps to the keys CID2, RC, IAD, AUTH_CODE, SCR and DK. Each can be
 * read and written through accessors. copy() returns a separate object built by the copy
 * constructor. toString prints all six values exactly as stored.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompleteEmvTrxCommandDetails extends CommandDetails {

    /**
     * The parent's state is copied first, then each of the six fields. A field added to this class
     * must also be added here, or copies will drop it.
     */
    public CompleteEmvTrxCommandDetails(final CompleteEmvTrxCommandDetails commandDetails) {
        super(commandDetails);
        this.cid2 = commandDetails.cid2;
        this.rc = commandDetails.rc;
        this.iad = commandDetails.iad;
        this.authCode = commandDetails.authCode;
        this.scr = commandDetails.scr;
        this.dk = commandDetails.dk;
    }

    /**
     * Five of the six fields are public and only dk is private. Callers can therefore change any
     * field except dk directly, without going through the setters.
     */
    @Expose
    @SerializedName("CID2")
    public String cid2;

    @Expose
    @SerializedName("RC")
    public String rc;

    @Expose
    @SerializedName("IAD")
    public String iad;

    @Expose
    @SerializedName("AUTH_CODE")
    public String authCode;

    @Expose
    @SerializedName("SCR")
    public String scr;

    @Expose
    @SerializedName("DK")
    private String dk;

    @Override
    public CommandDetails copy() {
        return new CompleteEmvTrxCommandDetails(this);
    }

    public String getCid2() {
        return this.cid2;
    }

    public String getRc() {
        return this.rc;
    }

    public String getIad() {
        return this.iad;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getScr() {
        return this.scr;
    }

    public String getDk() {
        return this.dk;
    }

    public void setCid2(final String cid2) {
        this.cid2 = cid2;
    }

    public void setRc(final String rc) {
        this.rc = rc;
    }

    public void setIad(final String iad) {
        this.iad = iad;
    }

    public void setAuthCode(final String authCode) {
        this.authCode = authCode;
    }

    public void setScr(final String scr) {
        this.scr = scr;
    }

    public void setDk(final String dk) {
        this.dk = dk;
    }

    @Override
    public String toString() {
        // The labels are the JSON keys for CID2, RC, IAD and SCR, and the field names for authCode
        // and dk. A null value prints as "null".
        return "CompleteEmvTrxCommandDetails(CID2=" + this.getCid2() + ", RC=" + this.getRc() + ", IAD=" + this.getIad() + ", authCode=" + this.getAuthCode() + ", SCR=" + this.getScr() + ", dk=" + this.getDk() + ")";
    }
}
