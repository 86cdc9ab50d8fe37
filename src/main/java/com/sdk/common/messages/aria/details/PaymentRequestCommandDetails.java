/*
 * Bundles seven final strings under the Gson keys SPIN, AMT, CURR, LANG_CODE, MESSAGE, DK and
 * ENCRYPTED_PAN, readable through getters only. The only constructor copies another instance, so
 * values come from a source object or from deserialization. copy() uses that constructor. No
 * toString is declared here, so printing uses the inherited one.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentRequestCommandDetails extends CommandDetails {

    public PaymentRequestCommandDetails(final PaymentRequestCommandDetails commandDetails) {
        super(commandDetails);
        this.spin = commandDetails.spin;
        this.amount = commandDetails.amount;
        this.currency = commandDetails.currency;
        this.langCode = commandDetails.langCode;
        this.message = commandDetails.message;
        this.dk = commandDetails.dk;
        this.encryptedPan = commandDetails.encryptedPan;
    }

    @Override
    public CommandDetails copy() {
        return new PaymentRequestCommandDetails(this);
    }

    @Expose
    @SerializedName("SPIN")
    private final String spin;
    /**
     * Amount and currency are kept as text and are not parsed here, so their format is whatever
     * the message carried.
     */
    @Expose
    @SerializedName("AMT")
    private final String amount;
    @Expose
    @SerializedName("CURR")
    private final String currency;
    @Expose
    @SerializedName("LANG_CODE")
    private final String langCode;
    @Expose
    @SerializedName("MESSAGE")
    private final String message;
    @Expose
    @SerializedName("DK")
    private final String dk;
    @Expose
    @SerializedName("ENCRYPTED_PAN")
    private final String encryptedPan;

    public String getSpin() { return this.spin; }

    public String getAmount() {
        return this.amount;
    }

    public String getCurrency() {
        return this.currency;
    }
    public String getLangCode() { return this.langCode; }
    public String getMessage() {
        return this.message;
    }

    public String getDk() {
        return this.dk;
    }

    public String getEncryptedPan() {
        return this.encryptedPan;
    }

}
