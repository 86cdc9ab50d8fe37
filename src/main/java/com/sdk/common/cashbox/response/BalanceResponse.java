/*
 * Holds the fields of a balance answer, each tagged with a numeric ASAP field code and an INT or
 * STR format. Lombok's @Setter on the class generates a setter for every field, while the getters
 * are written out by hand. The object is built either empty or seeded from a BalanceRequest, and
 * the rest is filled in through the setters.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.BalanceRequest;

import lombok.Setter;

@Setter
public class BalanceResponse extends Response {
    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;
    @ASAPField(fieldCode = 1, format = Format.INT)
    private int currency;
    @ASAPField(fieldCode = 5, format = Format.STR)
    private String respCode;
    @ASAPField(fieldCode = 9, format = Format.STR)
    private String trxStatus;
    @ASAPField(fieldCode = 10, format = Format.STR)
    private String uuid;
    @ASAPField(fieldCode = 13, format = Format.STR)
    private String extDeviceDateTime;
    @ASAPField(fieldCode = 14, format = Format.STR)
    private String printData;
    @ASAPField(fieldCode = 18, format = Format.STR)
    private String paymentSystem;
    @ASAPField(fieldCode = 6, format = Format.STR)
    private String uniqTrxNumber;
    @ASAPField(fieldCode = 23, format = Format.STR)
    private String token;

    /**
     * Leaves every field at its default: 0 for amount and currency, and null for the strings.
     */
    public BalanceResponse() {
    }

    /** The preset answer to the request: its op code, amounts and trx number. */
    public BalanceResponse(BalanceRequest request) {
        // opCode is the field inherited from Response, set here so the answer carries the same
        // operation as the request; amount is not copied and stays 0 until setAmount is called.
        opCode = request.getOpCode();
        currency = request.getCurrency();
        // The request's trx number becomes this answer's uniqTrxNumber, field code 6.
        uniqTrxNumber = request.getTrxNumber();
    }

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
        // Lists every field as plain text, including printData and token, but not the inherited
        // opCode.
        return "BalanceResponse(amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", respCode=" + this.getRespCode() + ", trxStatus=" + this.getTrxStatus() + ", uuid=" + this.getUuid() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", printData=" + this.getPrintData() + ", paymentSystem=" + this.getPaymentSystem() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", token=" + this.getToken() + ")";
    }
}
