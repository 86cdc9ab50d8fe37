/*
 * Holds the certificates a CSR download returns, filled in through the setters; isComplete tells
 * whether all three came back.
 */
package com.sdk.common.rkl.onboarding.downloader;

/**
 * The three certificates (PEM) a CSR download brings back; an entry not received stays null.
 */
public class DownloadResult {
    private String firstAttestationValue;
    private String secondAttestationValue;
    private String thirdAttestationValue;

    public String getFirstAttestationValue() {
        return firstAttestationValue;
    }

    public void setFirstAttestationValue(String value) {
        this.firstAttestationValue = value;
    }

    public String getSecondAttestationValue() {
        return secondAttestationValue;
    }

    public void setSecondAttestationValue(String value) {
        this.secondAttestationValue = value;
    }

    public String getThirdAttestationValue() {
        return thirdAttestationValue;
    }

    public void setThirdAttestationValue(String value) {
        this.thirdAttestationValue = value;
    }

    /**
     * Only null counts as missing: an empty string passes, so a result with "" in any slot still
     * reads as complete.
     */
    public boolean isComplete() {
        return firstAttestationValue != null && secondAttestationValue != null && thirdAttestationValue != null;
    }
}
