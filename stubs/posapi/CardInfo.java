/*
 * Stand-in for the posapi partner interface's card data (posapi.CardInfo), which is not available:
 * the yeepay CardReader fills it and hands it to the partner's ReadListener. Hex text set by the
 * reader is read back as bytes.
 */
package posapi;

import com.mf.mpos.util.HexUtil;

public class CardInfo {
    private boolean icCard;
    private String account;
    private String cardExpDate;
    private String sequenceNo;
    private byte[] sequenceNoBytes;
    private byte[] track1;
    private byte[] track2;
    private byte[] icTag55Data;
    private byte[] icAid;
    private String icAidHex;
    private String icAtc;
    private byte[] icTvr;
    private byte[] icAppLabel;
    private byte[] icAppName;

    public boolean isIcCard() {
        return icCard;
    }

    public void setIcCard(boolean icCard) {
        this.icCard = icCard;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getIcCardExpDate() {
        return cardExpDate;
    }

    public void setCardExpDate(String cardExpDate) {
        this.cardExpDate = cardExpDate;
    }

    public String getIcCardSeqNumber() {
        return sequenceNo;
    }

    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setSequenceNoBytes(byte[] sequenceNoBytes) {
        this.sequenceNoBytes = sequenceNoBytes;
    }

    public byte[] getTrack1Data() {
        return track1;
    }

    public void setTrack1(byte[] track1) {
        this.track1 = track1;
    }

    public byte[] getTrack2Data() {
        return track2;
    }

    public void setTrack2(byte[] track2) {
        this.track2 = track2;
    }

    public byte[] getTrack3Data() {
        return null;
    }

    public byte[] getIcTag55Data() {
        return icTag55Data;
    }

    public void setIcTag55Data(byte[] icTag55Data) {
        this.icTag55Data = icTag55Data;
    }

    public byte[] getIcAid() {
        return icAid != null ? icAid : icAidHex != null ? HexUtil.hexToBytes(icAidHex) : null;
    }

    public void setIcAid(byte[] icAid) {
        this.icAid = icAid;
    }

    public void setIcAidHex(String icAidHex) {
        this.icAidHex = icAidHex;
    }

    public byte[] getIcAtc() {
        return icAtc == null ? null : HexUtil.hexToBytes(icAtc);
    }

    public void setIcAtc(String icAtc) {
        this.icAtc = icAtc;
    }

    public byte[] getIcTvr() {
        return icTvr;
    }

    public void setIcTvr(byte[] icTvr) {
        this.icTvr = icTvr;
    }

    public byte[] getIcTsi() {
        return null;
    }

    public byte[] getIcTc() {
        return null;
    }

    public String getIcAppLabel() {
        return icAppLabel == null ? null : new String(icAppLabel);
    }

    public void setIcAppLabel(byte[] icAppLabel) {
        this.icAppLabel = icAppLabel;
    }

    public String getIcAppName() {
        return icAppName == null ? null : new String(icAppName);
    }

    public void setIcAppName(byte[] icAppName) {
        this.icAppName = icAppName;
    }
}
