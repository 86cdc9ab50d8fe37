/*
 * Holds the values from the second cryptogram of an EMV transaction as exposed strings that
 * messageToJson serializes by their SerializedName keys, leaving out nulls. Construction and
 * copying work as in BeginEmvTransactionMessage: a positional value constructor, a null-tolerant
 * copy constructor, and copy() keeping the concrete type. Only CID2 can be read back.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of the second cryptogram of an EMV transaction, built by the native CompleteTransaction;
 * the constructor takes the values in field order.
 */
public class CompleteEmvTransactionMessage extends TerminalMessage {

    @Expose
    @SerializedName("CID2")
    private String CID2;

    @Expose
    @SerializedName("AC2")
    private String AC2;

    @Expose
    @SerializedName("TVR")
    private String TVR;

    @Expose
    @SerializedName("TSI")
    private String TSI;

    @Expose
    @SerializedName("SCRIPT_RES")
    private String scriptRes;

    @Expose
    @SerializedName("ATC")
    private String ATC;

    @Expose
    @SerializedName("IAD")
    private String issuerAppData;

    @Expose
    @SerializedName("EMV_DUMP")
    private String emvDump;

    public CompleteEmvTransactionMessage() {
    }

    /**
     * The eight String parameters are assigned in declaration order and are easy to swap by
     * mistake. The base fields stay null until their setters are called.
     */
    public CompleteEmvTransactionMessage(String CID2, String AC2, String TVR, String TSI, String scriptRes,
                                         String ATC, String issuerAppData, String emvDump) {
        this.CID2 = CID2;
        this.AC2 = AC2;
        this.TVR = TVR;
        this.TSI = TSI;
        this.scriptRes = scriptRes;
        this.ATC = ATC;
        this.issuerAppData = issuerAppData;
        this.emvDump = emvDump;
    }

    public CompleteEmvTransactionMessage(CompleteEmvTransactionMessage other) {
        // A null source leaves every field null, because both this constructor and the base one
        // return early.
        super(other);
        if (other == null) return;
        this.CID2 = other.CID2;
        this.AC2 = other.AC2;
        this.TVR = other.TVR;
        this.TSI = other.TSI;
        this.scriptRes = other.scriptRes;
        this.ATC = other.ATC;
        this.issuerAppData = other.issuerAppData;
        this.emvDump = other.emvDump;
    }

    @Override
    public TerminalMessage copy() {
        return new CompleteEmvTransactionMessage(this);
    }

    /**
     * The only getter. It returns the second cryptogram information as given, possibly null.
     */
    public String getCID2() {
        return CID2;
    }
}
