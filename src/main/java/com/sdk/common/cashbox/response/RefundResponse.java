/*
 * Holds a refund answer that combines the card and host details of a payment answer with
 * origTrxNumber (code 24), which no other class here declares. Each field carries an ASAP field
 * code and format that match the same-named field in the sibling responses. Lombok's @Setter
 * generates the setters, while the getters and toString are hand-written. The object is built
 * empty or seeded from a RefundRequest, copying its op code, amount, currency and trx number.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.RefundRequest;

import lombok.Setter;

@Setter
public class RefundResponse extends Response {
    /**
     * Fields are not declared in code order: codes 0, 1, 5 to 10, and 13 to 24 without 17 come
     * first, then 11, 12, 3 and 4 at the end, so find a code by its annotation, not by its
     * position.
     */
    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;
    @ASAPField(fieldCode = 1, format = Format.INT)
    private int currency;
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
    @ASAPField(fieldCode = 10, format = Format.STR)
    private String uuid;
    @ASAPField(fieldCode = 13, format = Format.STR)
    private String extDeviceDateTime;
    @ASAPField(fieldCode = 14, format = Format.STR)
    private String printData;
    @ASAPField(fieldCode = 15, format = Format.STR)
    private String expDate;
    @ASAPField(fieldCode = 16, format = Format.STR)
    private String cardHolderName;
    /**
     * Code 17, which is signVerify in the payment answer, has no field here.
     */
    @ASAPField(fieldCode = 18, format = Format.STR)
    private String paymentSystem;
    @ASAPField(fieldCode = 19, format = Format.STR)
    private String issuerName;
    @ASAPField(fieldCode = 20, format = Format.STR)
    private String serverTrxId;
    @ASAPField(fieldCode = 21, format = Format.STR)
    private String acquiringBank;
    @ASAPField(fieldCode = 22, format = Format.STR)
    private String invoiceNumber;
    @ASAPField(fieldCode = 23, format = Format.STR)
    private String token;
    /**
     * The request constructor leaves origTrxNumber null; only its setter fills it.
     */
    @ASAPField(fieldCode = 24, format = Format.STR)
    private String origTrxNumber;
    @ASAPField(fieldCode = 11, format = Format.STR)
    private String authCode;
    @ASAPField(fieldCode = 12, format = Format.STR)
    private String refNumber;
    /**
     * readType (code 3) is INT like amount and currency, while pan (code 4) is STR.
     */
    @ASAPField(fieldCode = 3, format = Format.INT)
    private int readType;
    @ASAPField(fieldCode = 4, format = Format.STR)
    private String pan;

    /**
     * All fields start at 0 or null.
     */
    public RefundResponse() {
    }

    /** The preset answer to the request: its op code, amounts and trx number. */
    public RefundResponse(RefundRequest request) {
        opCode = request.getOpCode();
        // Unlike the balance answer, the refund answer copies the amount, so amount and currency
        // start equal to the request's values.
        amount = request.getAmount();
        currency = request.getCurrency();
        // The request's trx number becomes uniqTrxNumber (code 6). For example, a request with trx
        // number T makes getUniqTrxNumber() return T until setUniqTrxNumber replaces it.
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

    public String getUuid() {
        return this.uuid;
    }

    public String getExtDeviceDateTime() {
        return this.extDeviceDateTime;
    }

    public String getPrintData() {
        return this.printData;
    }

    public String getExpDate() {
        return this.expDate;
    }

    public String getCardHolderName() {
        return this.cardHolderName;
    }

    public String getPaymentSystem() {
        return this.paymentSystem;
    }

    public String getIssuerName() {
        return this.issuerName;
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

    public String getOrigTrxNumber() {
        return this.origTrxNumber;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getRefNumber() {
        return this.refNumber;
    }

    public int getReadType() {
        return this.readType;
    }

    public String getPan() {
        return this.pan;
    }

    @Override
    public String toString() {
        // Prints all twenty-three fields in declaration order, pan and token included, without the
        // inherited opCode.
        return "RefundResponse(amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", respCode=" + this.getRespCode() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", extDeviceId=" + this.getExtDeviceId() + ", merchantId=" + this.getMerchantId() + ", trxStatus=" + this.getTrxStatus() + ", uuid=" + this.getUuid() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", printData=" + this.getPrintData() + ", expDate=" + this.getExpDate() + ", cardHolderName=" + this.getCardHolderName() + ", paymentSystem=" + this.getPaymentSystem() + ", issuerName=" + this.getIssuerName() + ", serverTrxId=" + this.getServerTrxId() + ", acquiringBank=" + this.getAcquiringBank() + ", invoiceNumber=" + this.getInvoiceNumber() + ", token=" + this.getToken() + ", origTrxNumber=" + this.getOrigTrxNumber() + ", authCode=" + this.getAuthCode() + ", refNumber=" + this.getRefNumber() + ", readType=" + this.getReadType() + ", pan=" + this.getPan() + ")";
    }
}
