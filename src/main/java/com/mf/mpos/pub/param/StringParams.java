/*
 * Holds six strings for a request, set together by the constructor and read through named getters
 * and setters, with no validation.
 */
package com.mf.mpos.pub.param;

public class StringParams {
    private String currency;
    private String reference;
    private String cardNo;
    private String amountText;
    private String merchantName;
    private String terminalId;

    /**
     * Arguments are stored crosswise: merchantName goes into the field named currency and currency
     * into merchantName, and terminalId and reference are crossed the same way. Each getter reads
     * the matching crossed field, so every getter returns the constructor argument of its own
     * name.
     */
    public StringParams(String merchantName, String terminalId, String cardNo,
                        String amountText, String currency, String reference) {
        this.currency = merchantName;
        this.reference = terminalId;
        this.cardNo = cardNo;
        this.amountText = amountText;
        this.merchantName = currency;
        this.terminalId = reference;
    }

    public String getMerchantName() {
        return currency;
    }

    /**
     * Writes the field that getMerchantName reads, so the pair stays consistent.
     */
    public void setMerchantName(String currency) {
        this.currency = currency;
    }

    public String getTerminalId() {
        return reference;
    }

    public void setTerminalId(String reference) {
        this.reference = reference;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getAmountText() {
        return amountText;
    }

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }

    public String getCurrency() {
        return merchantName;
    }

    public void setCurrency(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getReference() {
        return terminalId;
    }

    public void setReference(String terminalId) {
        this.terminalId = terminalId;
    }
}
