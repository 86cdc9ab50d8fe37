/*
 * Gson-bound payment details: the acquirer name and the payment system, both marked @Expose so
 * serializers that exclude unannotated fields still keep them.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentInfo extends ParamsBase {

    /**
     * Defaults to an empty string, while paymentSystem defaults to null; Gson's default settings
     * omit null fields when writing.
     */
    @SerializedName("bankaquirer")
    @Expose
    private String bankAcquirer = "";

    @SerializedName("paymentSystem")
    @Expose
    protected String paymentSystem = null;

    public String getBankAcquirer() {
        return bankAcquirer;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setBankAcquirer(String bankaquirer) {
        bankAcquirer = bankaquirer;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }
}
