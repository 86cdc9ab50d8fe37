/*
 * Stand-in for the cnepay partner interface library (com.cnepay.cnepayinterfacelib.CardInfo),
 * which is not available: Mf60DeviceImpl and DeviceCardOps implement, fill or call it for a
 * partner app.
 */
package com.cnepay.cnepayinterfacelib;

public class CardInfo {
    private String cardNo;
    private String cardSerial;
    private String track2;
    private String track3;
    private String track1;
    private String icData;
    private String pass;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
