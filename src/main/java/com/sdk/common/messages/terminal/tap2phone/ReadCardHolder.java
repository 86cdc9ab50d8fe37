/*
 * Collects card-read results into one ReadCardMessage: the constructor makes an empty message,
 * each setter writes a single field straight into it, and getMessage returns that same instance.
 * Because nothing is copied, a setter called after getMessage still changes the object the caller
 * already holds. Fields that are never set keep whatever default ReadCardMessage gives them.
 */
package com.sdk.common.messages.terminal.tap2phone;

import com.sdk.common.messages.terminal.ReadCardMessage;

public class ReadCardHolder {
    private ReadCardMessage message;

    public ReadCardHolder() {
        // The message starts empty; all card data arrives later through the setters, in any order,
        // and a repeated call overwrites the earlier value.
        this.message = new ReadCardMessage();
    }

    public void setErrorCode(String code) {
        message.setErrorCode(code);
    }

    public void setAID(String AID) {
        message.setAID(AID);
    }

    public void setAIP(String AIP) {
        message.setAIP(AIP);
    }

    public void setAppLabel(String appLabel) {
        message.setAppLabel(appLabel);
    }

    public void setCountry(String country) {
        message.setCountry(country);
    }

    public void setEncryptedCardData(String encryptedCardData) {
        message.setEncryptedCardData(encryptedCardData);
    }

    public void setEntryMode(String entryMode) {
        message.setEntryMode(entryMode);
    }

    public void setPanMasked(String panMasked) {
        message.setPanMasked(panMasked);
    }

    public void setPanSn(String panSn) {
        message.setPanSn(panSn);
    }

    public void setFormFactor(String formFactor) {
        message.setFormFactor(formFactor);
    }

    public void setAppPrefName(String appPrefName) {
        message.setAppPrefName(appPrefName);
    }

    public void setIssuerCodeTableIndex(String issuerCodeTableIndex) {
        message.setIssuerCodeTableIndex(issuerCodeTableIndex);
    }

    public ReadCardMessage getMessage() {
        return message;
    }

    public void setCurrency(String currency) {
        message.setCurrency(currency);
    }
}
