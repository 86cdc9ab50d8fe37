package com.dorvovan.oaf.apiv3.device.reader;

/**
 * The card an EMV flow read: slot, PAN, PAN sequence number, track 2, expiry and service code.
 * The EMV services fill the fields a, d, e, g, i and j by reflection under these names.
 */
public class CardInfo {

    /** The card number as the kernel confirmed it. */
    private String a;
    private CardType cardType;
    private boolean d;
    private String e;
    private String g;
    private String i;
    private String j;
    private String serviceCode;

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public boolean isValid() {
        return d;
    }

    public void setValid(boolean valid) {
        this.d = valid;
    }

    public String getPanSequence() {
        return e;
    }

    public void setPanSequence(String panSequence) {
        this.e = panSequence;
    }

    public String getTrack2() {
        return g;
    }

    public void setTrack2(String track2) {
        this.g = track2;
    }

    public String getExpiryDate() {
        return i;
    }

    public void setExpiryDate(String expiryDate) {
        this.i = expiryDate;
    }

    public String getCardNumber() {
        return j;
    }

    public void setCardNumber(String cardNumber) {
        this.j = cardNumber;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }
}
