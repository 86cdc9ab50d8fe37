/*
 * Keeps three reply values in private fields whose setters and getters store and return them
 * unchanged. No defaults or checks are applied, so any field never set reads as null.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * Outcome of emvProcess (0x1C0D): card holder verification (FF10) and the certificate type and
 * number (FF12, FF13). All start null.
 */
public class EmvProcessResult extends BaseResult {
    /**
     * No fallback such as NONE is filled in here, so callers must handle null before switching on
     * it.
     */
    private PosConstants.CardholderVerification cardholderVerification;
    private String certificateType;
    private String certificateNo;

    public PosConstants.CardholderVerification getCardholderVerification() {
        return cardholderVerification;
    }

    public void setCardholderVerification(PosConstants.CardholderVerification cardholderVerification) {
        this.cardholderVerification = cardholderVerification;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public String getCertificateNo() {
        return certificateNo;
    }

    public void setCertificateNo(String certificateNo) {
        this.certificateNo = certificateNo;
    }
}
