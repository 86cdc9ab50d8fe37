/*
 * Holds the card and terminal values from the first EMV step as exposed strings.
 * TerminalMessage.messageToJson writes them under their SerializedName keys and leaves out any
 * that are null. copy() goes through the copy constructor, so messageToJson can put its fixed MAC
 * on a duplicate instead of on this object. Only pinBlock has accessors; the other fields are
 * filled only by the value constructor, the copy constructor or Gson.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of the first part of an EMV transaction (up to the first cryptogram), built by the
 * native BeginTransaction; the constructor takes the values in field order.
 */
public class BeginEmvTransactionMessage extends TerminalMessage {

    @Expose
    @SerializedName("AC1")
    private String AC1;

    @Expose
    @SerializedName("ATC")
    private String ATC;

    @Expose
    @SerializedName("CID1")
    private String CID1;

    @Expose
    @SerializedName("CVM_RES")
    private String CVMRes;

    @Expose
    @SerializedName("IAD")
    private String issuerAppData;

    @Expose
    @SerializedName("RND")
    private String RND;

    @Expose
    @SerializedName("TERM_CAPS")
    private String termCaps;

    @Expose
    @SerializedName("TERM_TYPE")
    private String termType;

    @Expose
    @SerializedName("TRX_DATE")
    private String trxDate;

    @Expose
    @SerializedName("TSI")
    private String TSI;

    @Expose
    @SerializedName("TVR")
    private String TVR;

    @Expose
    @SerializedName("TERM_COUNTRY")
    private String termCountry;

    @Expose
    @SerializedName("TRX_TIME")
    private String trxTime;

    @Expose
    @SerializedName("PIN_BLOCK")
    private String pinBlock;

    @Expose
    @SerializedName("KSN")
    private String KSN;

    @Expose
    @SerializedName("KVR")
    private String KVR;

    @Expose
    @SerializedName("CDAR")
    private String CDAR;

    @Expose
    @SerializedName("AMT_OTHER")
    private String amountOther;

    @Expose
    @SerializedName("RESP_CODE")
    private String respCode;

    @Expose
    @SerializedName("EMV_DUMP")
    private String emvDump;

    /**
     * Leaves every field null, so until something sets them, messageToJson writes only the base
     * fields that are set.
     */
    public BeginEmvTransactionMessage() {
    }

    /**
     * All twenty parameters are Strings, so the compiler cannot catch two swapped arguments; each
     * is stored unchanged. The base fields (CMD_ID, ERR_CODE, MAC, SN) stay null until their
     * setters are called.
     */
    public BeginEmvTransactionMessage(String AC1, String ATC, String CID1, String CVMRes,
                                      String issuerAppData, String RND, String termCaps, String termType,
                                      String trxDate, String TSI, String TVR, String termCountry,
                                      String trxTime, String pinBlock, String KSN, String KVR, String CDAR,
                                      String amountOther, String respCode, String emvDump) {
        this.AC1 = AC1;
        this.ATC = ATC;
        this.CID1 = CID1;
        this.CVMRes = CVMRes;
        this.issuerAppData = issuerAppData;
        this.RND = RND;
        this.termCaps = termCaps;
        this.termType = termType;
        this.trxDate = trxDate;
        this.TSI = TSI;
        this.TVR = TVR;
        this.termCountry = termCountry;
        this.trxTime = trxTime;
        this.pinBlock = pinBlock;
        this.KSN = KSN;
        this.KVR = KVR;
        this.CDAR = CDAR;
        this.amountOther = amountOther;
        this.respCode = respCode;
        this.emvDump = emvDump;
    }

    public BeginEmvTransactionMessage(BeginEmvTransactionMessage other) {
        // The base constructor copies the four base fields first. With a null source both
        // constructors return early, which leaves an empty message instead of throwing.
        super(other);
        if (other == null) return;
        this.AC1 = other.AC1;
        this.ATC = other.ATC;
        this.CID1 = other.CID1;
        this.CVMRes = other.CVMRes;
        this.issuerAppData = other.issuerAppData;
        this.RND = other.RND;
        this.termCaps = other.termCaps;
        this.termType = other.termType;
        this.trxDate = other.trxDate;
        this.TSI = other.TSI;
        this.TVR = other.TVR;
        this.termCountry = other.termCountry;
        this.trxTime = other.trxTime;
        this.pinBlock = other.pinBlock;
        this.KSN = other.KSN;
        this.KVR = other.KVR;
        this.CDAR = other.CDAR;
        this.amountOther = other.amountOther;
        this.respCode = other.respCode;
        this.emvDump = other.emvDump;
    }

    /**
     * Returning the concrete type matters because messageToJson serializes the copy using
     * this.getClass(); a base-typed copy would lose every field declared here.
     */
    @Override
    public TerminalMessage copy() {
        return new BeginEmvTransactionMessage(this);
    }

    public String getPinBlock() {
        return pinBlock;
    }

    /**
     * Replacing the PIN block changes what the next messageToJson call writes under PIN_BLOCK.
     * Copies made earlier keep the old value.
     */
    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }
}
