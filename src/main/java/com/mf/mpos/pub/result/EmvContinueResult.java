/*
 * Stores the fields of an EMV continue reply in private fields. The accessors apply no checks or
 * conversion, so each getter returns what the last matching setter stored.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * The string fields and cardholderVerification start null, and offlinePinTimes and byPassPin start
 * at 0. Getters return them unchanged.
 */
public class EmvContinueResult extends BaseResult {
    private String cardInfo;
    private String serialNo;
    private String version;
    /**
     * No default is set, so unlike state this reads null until setCardholderVerification runs.
     */
    private PosConstants.CardholderVerification cardholderVerification;
    /**
     * Defaults to UNKNOW rather than null, so getState returns null only after setState(null).
     */
    private PosConstants.EmvProcessState state = PosConstants.EmvProcessState.UNKNOW;
    /**
     * Kept as a signed byte, so a value of 0x80 or more reads back negative; for example, 0xFF
     * gives -1. Mask with 0xFF before treating it as a count.
     */
    private byte offlinePinTimes;
    private byte byPassPin;

    public byte getOfflinePinTimes() {
        return offlinePinTimes;
    }

    /**
     * No range check: any byte, including a negative one, is stored.
     */
    public void setOfflinePinTimes(byte offlinePinTimes) {
        this.offlinePinTimes = offlinePinTimes;
    }

    public byte getByPassPin() {
        return byPassPin;
    }

    public void setByPassPin(byte byPassPin) {
        this.byPassPin = byPassPin;
    }

    public PosConstants.CardholderVerification getCardholderVerification() {
        return cardholderVerification;
    }

    public void setCardholderVerification(PosConstants.CardholderVerification cardholderVerification) {
        this.cardholderVerification = cardholderVerification;
    }

    public PosConstants.EmvProcessState getState() {
        return state;
    }

    public void setState(PosConstants.EmvProcessState state) {
        this.state = state;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
