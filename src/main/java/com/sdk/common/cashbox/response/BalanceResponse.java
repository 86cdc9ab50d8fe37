package com.sdk.common.cashbox.response;

import lombok.Setter;

/**
 * Lombok generates a setter for each field. The getters and toString are written by hand, so a new
 * field must be added to both by hand.
 */
@Setter
public class BalanceResponse extends Response {
    /**
     * amount and currency are primitives and read 0 until set, so an unset value looks the same as
     * a real zero.
     */
    private long amount;
    private int currency;
    private String respCode;
    private String trxStatus;
    private String uuid;
    private String extDeviceDateTime;
    private String printData;
    private String paymentSystem;
    private String uniqTrxNumber;
    private String token;

    public long getAmount() {
        return this.amount;
    }

    public int getCurrency() {
        return this.currency;
    }

    public String getRespCode() {
        return this.respCode;
    }

    public String getTrxStatus() {
        return this.trxStatus;
    }

    public String getUuid() {
        return this.uuid;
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

    public String getUniqTrxNumber() {
        return this.uniqTrxNumber;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        // String fields that were never set print as "null".
        return "BalanceResponse(amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", respCode=" + this.getRespCode() + ", trxStatus=" + this.getTrxStatus() + ", uuid=" + this.getUuid() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", printData=" + this.getPrintData() + ", paymentSystem=" + this.getPaymentSystem() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", token=" + this.getToken() + ")";
    }
}
