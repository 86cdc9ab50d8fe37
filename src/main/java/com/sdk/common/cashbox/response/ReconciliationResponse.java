/*
 * Holds a reconciliation answer: response code, trx number, device and merchant ids, status,
 * device time, print data, payment system and token, each bound to its ASAP field code. The class
 * has no amount or currency fields. It is built empty or seeded from a ReconciliationRequest, and
 * then filled through the Lombok setters.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.ReconciliationRequest;

import lombok.Setter;

@Setter
public class ReconciliationResponse extends Response {
    /**
     * Codes start at 5 and skip 10 to 12 and 15 to 17, so only these nine codes have a field here.
     */
    @ASAPField(fieldCode = 5, format = Format.STR)
    private String respCode;
    @ASAPField(fieldCode = 6, format = Format.STR)
    private String uniqTrxNumber;
    @ASAPField(fieldCode = 7, format = Format.STR)
    private String extDeviceId;
    @ASAPField(fieldCode = 8, format = Format.STR)
    private String merchantId;
    @ASAPField(fieldCode = 9, format = Format.STR)
    private String trxStatus;
    @ASAPField(fieldCode = 13, format = Format.STR)
    private String extDeviceDateTime;
    @ASAPField(fieldCode = 14, format = Format.STR)
    private String printData;
    @ASAPField(fieldCode = 18, format = Format.STR)
    private String paymentSystem;
    @ASAPField(fieldCode = 23, format = Format.STR)
    private String token;

    /**
     * Leaves every field null.
     */
    public ReconciliationResponse() {
    }

    /** The preset answer to the request: its op code, amounts and trx number. */
    public ReconciliationResponse(ReconciliationRequest request) {
        // Copies the inherited opCode so the answer matches the request's operation.
        opCode = request.getOpCode();
        // The request's trx number becomes uniqTrxNumber; no amounts are copied because this class
        // has none.
        uniqTrxNumber = request.getTrxNumber();
    }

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
        // Prints all nine fields but not the inherited opCode.
        return "ReconciliationResponse(respCode=" + this.getRespCode() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", extDeviceId=" + this.getExtDeviceId() + ", merchantId=" + this.getMerchantId() + ", trxStatus=" + this.getTrxStatus() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", printData=" + this.getPrintData() + ", paymentSystem=" + this.getPaymentSystem() + ", token=" + this.getToken() + ")";
    }
}
