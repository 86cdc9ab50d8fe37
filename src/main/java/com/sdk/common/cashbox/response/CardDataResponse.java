package com.sdk.common.cashbox.response;

import lombok.Setter;

/**
 * Lombok generates the setters, while the getters and toString are written by hand. A new field
 * needs a getter and a toString entry added here.
 */
@Setter
public class CardDataResponse extends Response {
    private long amount;
    private int currency;
    /**
     * readType is an int and reads 0 until set, like amount and currency.
     */
    private int readType;
    private String pan;
    private String panHash;
    private String uniqTrxNumber;
    private String respCode;
    private String trxStatus;

    public long getAmount() {
        return this.amount;
    }

    public int getCurrency() {
        return this.currency;
    }

    public int getReadType() {
        return this.readType;
    }

    public String getPan() {
        return this.pan;
    }

    public String getPanHash() {
        return this.panHash;
    }

    public String getUniqTrxNumber() {
        return this.uniqTrxNumber;
    }

    public String getRespCode() {
        return this.respCode;
    }

    public String getTrxStatus() {
        return this.trxStatus;
    }

    @Override
    public String toString() {
        return "CardDataResponse(amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", readType=" + this.getReadType() + ", pan=" + this.getPan() + ", panHash=" + this.getPanHash() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", respCode=" + this.getRespCode() + ", trxStatus=" + this.getTrxStatus() + ")";
    }
}
