/*
 * Holds a transaction log answer: the details of an earlier transaction, such as amount, card
 * number, auth and reference codes, host and device times, and print data. Each field is bound to
 * an ASAP field code and format, and a given code names the same field in each of these response
 * classes, so code 6 is uniqTrxNumber everywhere. Lombok's @Setter generates the setters and the
 * getters are hand-written. The object is built empty or seeded from a LogRequest.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.LogRequest;

import lombok.Setter;

@Setter
public class LogResponse extends Response {
    /**
     * Declaration order does not follow the codes: 6 and 9 come first, then 0 to 4, 11, 12, 5, 13,
     * 7, 8 and 14 to 23.
     */
    @ASAPField(fieldCode = 6, format = Format.STR)
    private String uniqTrxNumber;
    @ASAPField(fieldCode = 9, format = Format.STR)
    private String trxStatus;
    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;
    @ASAPField(fieldCode = 1, format = Format.INT)
    private int currency;
    /**
     * hostDateTime (code 2) and extDeviceDateTime (code 13) are separate strings; no format is
     * imposed on either beyond STR.
     */
    @ASAPField(fieldCode = 2, format = Format.STR)
    private String hostDateTime;
    @ASAPField(fieldCode = 3, format = Format.INT)
    private int readType;
    @ASAPField(fieldCode = 4, format = Format.STR)
    private String pan;
    @ASAPField(fieldCode = 11, format = Format.STR)
    private String authCode;
    @ASAPField(fieldCode = 12, format = Format.STR)
    private String refNumber;
    @ASAPField(fieldCode = 5, format = Format.STR)
    private String respCode;
    @ASAPField(fieldCode = 13, format = Format.STR)
    private String extDeviceDateTime;
    @ASAPField(fieldCode = 7, format = Format.STR)
    private String extDeviceId;
    @ASAPField(fieldCode = 8, format = Format.STR)
    private String merchantId;
    @ASAPField(fieldCode = 14, format = Format.STR)
    private String printData;
    @ASAPField(fieldCode = 20, format = Format.STR)
    private String serverTrxId;
    @ASAPField(fieldCode = 21, format = Format.STR)
    private String acquiringBank;
    @ASAPField(fieldCode = 22, format = Format.STR)
    private String invoiceNumber;
    @ASAPField(fieldCode = 23, format = Format.STR)
    private String token;

    /**
     * Every field stays at 0 or null until it is set.
     */
    public LogResponse() {
    }

    /** The preset answer to the request: its op code, amounts and trx number. */
    public LogResponse(LogRequest request) {
        // opCode is inherited from Response and copied here so the answer names the same operation
        // as the request.
        opCode = request.getOpCode();
        // The request's original trx number, not a new one, becomes uniqTrxNumber, which ties this
        // log answer to the transaction being looked up; amount and currency are not copied and
        // stay 0.
        uniqTrxNumber = request.getOrigTrxNumber();
    }

    public String getUniqTrxNumber() {
        return this.uniqTrxNumber;
    }

    public String getTrxStatus() {
        return this.trxStatus;
    }

    public long getAmount() {
        return this.amount;
    }

    public int getCurrency() {
        return this.currency;
    }

    public String getHostDateTime() {
        return this.hostDateTime;
    }

    public int getReadType() {
        return this.readType;
    }

    public String getPan() {
        return this.pan;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getRefNumber() {
        return this.refNumber;
    }

    public String getRespCode() {
        return this.respCode;
    }

    public String getExtDeviceDateTime() {
        return this.extDeviceDateTime;
    }

    public String getExtDeviceId() {
        return this.extDeviceId;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public String getPrintData() {
        return this.printData;
    }

    public String getServerTrxId() {
        return this.serverTrxId;
    }

    public String getAcquiringBank() {
        return this.acquiringBank;
    }

    public String getInvoiceNumber() {
        return this.invoiceNumber;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        // Prints all eighteen fields in declaration order, pan and token included, but not the
        // inherited opCode.
        return "LogResponse(uniqTrxNumber=" + this.getUniqTrxNumber() + ", trxStatus=" + this.getTrxStatus() + ", amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", hostDateTime=" + this.getHostDateTime() + ", readType=" + this.getReadType() + ", pan=" + this.getPan() + ", authCode=" + this.getAuthCode() + ", refNumber=" + this.getRefNumber() + ", respCode=" + this.getRespCode() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", extDeviceId=" + this.getExtDeviceId() + ", merchantId=" + this.getMerchantId() + ", printData=" + this.getPrintData() + ", serverTrxId=" + this.getServerTrxId() + ", acquiringBank=" + this.getAcquiringBank() + ", invoiceNumber=" + this.getInvoiceNumber() + ", token=" + this.getToken() + ")";
    }
}
