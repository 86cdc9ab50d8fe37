/*
 * Carries the result of a card read: amount, currency, read type, card number and its hash, plus
 * the response code and status, each bound to an ASAP field code. Only the implicit no-argument
 * constructor exists, so every field starts at 0 or null and is filled through the
 * Lombok-generated setters.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

import lombok.Setter;

@Setter
public class CardDataResponse extends Response {
    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;
    @ASAPField(fieldCode = 1, format = Format.INT)
    private int currency;
    /**
     * readType is one of the three INT-format fields, with codes 0, 1 and 3; every other field in
     * this class is STR.
     */
    @ASAPField(fieldCode = 3, format = Format.INT)
    private int readType;
    @ASAPField(fieldCode = 4, format = Format.STR)
    private String pan;
    /**
     * panHash uses code 27, the highest field code among these response classes.
     */
    @ASAPField(fieldCode = 27, format = Format.STR)
    private String panHash;
    @ASAPField(fieldCode = 6, format = Format.STR)
    private String uniqTrxNumber;
    @ASAPField(fieldCode = 5, format = Format.STR)
    private String respCode;
    @ASAPField(fieldCode = 9, format = Format.STR)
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
