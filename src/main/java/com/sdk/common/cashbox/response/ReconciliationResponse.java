package com.sdk.common.cashbox.response;

import lombok.Setter;

/**
 * Unlike the other responses, this one has no amount, currency or card fields. Every field is a
 * String and so stays null until set. Setters come from Lombok, while the getters and toString are
 * written by hand.
 */
@Setter
public class ReconciliationResponse extends Response {
    private String respCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    private String extDeviceDateTime;
    private String printData;
    private String paymentSystem;
    private String token;

    public String getRespCode() {
        return this.respCode;
    }

    public String getUniqTrxNumber() {
        return this.uniqTrxNumber;
    }

    public String getExtDeviceId() {
        return this.extDeviceId;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public String getTrxStatus() {
        return this.trxStatus;
    }

    public String getExtDeviceDateTime() {
        return this.extDeviceDateTime;
    }

    public String getPrintData() {
        return this.printData;
    }

    public String getPaymentSystem() {
        return this.paymentSystem;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        // Any new field must be added here by hand.
        return "ReconciliationResponse(respCode=" + this.getRespCode() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", extDeviceId=" + this.getExtDeviceId() + ", merchantId=" + this.getMerchantId() + ", trxStatus=" + this.getTrxStatus() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", printData=" + this.getPrintData() + ", paymentSystem=" + this.getPaymentSystem() + ", token=" + this.getToken() + ")";
    }
}
