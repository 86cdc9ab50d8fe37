package com.sdk.common.cashbox.response;

import lombok.Setter;

/**
 * Lombok generates a setter per field, but the getters and toString are written by hand. A field
 * added here needs its own getter and toString entry, or it can be set but never read back.
 */
@Setter
public class RefundResponse extends Response {
    /**
     * amount, currency and readType are primitives and read 0 until set, so an absent value looks
     * like a real zero. The other fields are Strings and stay null until set.
     */
    private long amount;
    private int currency;
    private String respCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    private String uuid;
    private String extDeviceDateTime;
    private String printData;
    private String expDate;
    private String cardHolderName;
    private String paymentSystem;
    private String issuerName;
    private String serverTrxId;
    private String acquiringBank;
    private String invoiceNumber;
    private String token;
    /**
     * origTrxNumber is the only field here that the other responses lack. It is declared after
     * token, so it prints after token, followed by authCode, refNumber, readType and pan.
     */
    private String origTrxNumber;
    private String authCode;
    private String refNumber;
    private int readType;
    private String pan;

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
        // Strings that were never set print as "null".
        return "RefundResponse(amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", respCode=" + this.getRespCode() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", extDeviceId=" + this.getExtDeviceId() + ", merchantId=" + this.getMerchantId() + ", trxStatus=" + this.getTrxStatus() + ", uuid=" + this.getUuid() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", printData=" + this.getPrintData() + ", expDate=" + this.getExpDate() + ", cardHolderName=" + this.getCardHolderName() + ", paymentSystem=" + this.getPaymentSystem() + ", issuerName=" + this.getIssuerName() + ", serverTrxId=" + this.getServerTrxId() + ", acquiringBank=" + this.getAcquiringBank() + ", invoiceNumber=" + this.getInvoiceNumber() + ", token=" + this.getToken() + ", origTrxNumber=" + this.getOrigTrxNumber() + ", authCode=" + this.getAuthCode() + ", refNumber=" + this.getRefNumber() + ", readType=" + this.getReadType() + ", pan=" + this.getPan() + ")";
    }
}
