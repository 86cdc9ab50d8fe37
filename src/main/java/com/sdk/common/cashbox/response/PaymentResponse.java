package com.sdk.common.cashbox.response;

import lombok.Setter;

/**
 * This class carries the widest field set of these responses. Lombok generates a setter per field,
 * but the getters and toString are written by hand. A field added here therefore needs a matching
 * getter and a toString entry, or it can be set but never read.
 */
@Setter
public class PaymentResponse extends Response {
    /**
     * amount, currency and readType are primitives and read 0 until set, so an absent value cannot
     * be told apart from a real zero.
     */
    private long amount;
    private int currency;
    private String hostDateTime;
    private int readType;
    private String pan;
    private String respCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    private String uuid;
    private String authCode;
    private String refNumber;
    /**
     * Date-time values stay raw strings here, and nothing in this class parses them or checks
     * their format.
     */
    private String extDeviceDateTime;
    private String printData;
    private String expDate;
    private String cardHolderName;
    private String signVerify;
    private String paymentSystem;
    private String issuerName;
    private String serverTrxId;
    private String acquiringBank;
    private String invoiceNumber;
    private String token;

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

    public String getAuthCode() {
        return this.authCode;
    }

    public String getRefNumber() {
        return this.refNumber;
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

    public String getSignVerify() {
        return this.signVerify;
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

    @Override
    public String toString() {
        // Every field is listed in declaration order. Strings that were never set print as "null".
        return "PaymentResponse(amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", hostDateTime=" + this.getHostDateTime() + ", readType=" + this.getReadType() + ", pan=" + this.getPan() + ", respCode=" + this.getRespCode() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", extDeviceId=" + this.getExtDeviceId() + ", merchantId=" + this.getMerchantId() + ", trxStatus=" + this.getTrxStatus() + ", uuid=" + this.getUuid() + ", authCode=" + this.getAuthCode() + ", refNumber=" + this.getRefNumber() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", printData=" + this.getPrintData() + ", expDate=" + this.getExpDate() + ", cardHolderName=" + this.getCardHolderName() + ", signVerify=" + this.getSignVerify() + ", paymentSystem=" + this.getPaymentSystem() + ", issuerName=" + this.getIssuerName() + ", serverTrxId=" + this.getServerTrxId() + ", acquiringBank=" + this.getAcquiringBank() + ", invoiceNumber=" + this.getInvoiceNumber() + ", token=" + this.getToken() + ")";
    }
}
