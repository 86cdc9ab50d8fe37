/*
 * Mutable holder for one ISO 7816 style command APDU and its response. The caller fills it, and
 * CpuCardImpl.exchangeApdu updates it in place.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

public class ApduCommand {
    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    /**
     * Number of dataIn bytes to send; only its low byte is written as the Lc field.
     */
    private int lc;
    /**
     * A value of -1 means no Le byte is sent; any other value is sent as its low byte.
     */
    private int le;

    private byte sw1;
    private byte sw2;

    private byte[] dataIn;
    private byte[] dataOut;

    /**
     * Response length without the two status bytes.
     */
    private int responseLength;

    public ApduCommand() {
        // Default 256-byte buffers. exchangeApdu replaces dataOut with an array exactly as long as
        // the response data.
        dataIn = new byte[256];
        dataOut = new byte[256];
        le = -1;
    }

    public byte getP1() {
        return p1;
    }

    public void setP1(byte p1) {
        this.p1 = p1;
    }

    public byte getP2() {
        return p2;
    }

    public void setP2(byte p2) {
        this.p2 = p2;
    }

    public int getLc() {
        return lc;
    }

    public void setLc(int lc) {
        this.lc = lc;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public byte getIns() {
        return ins;
    }

    public void setIns(byte ins) {
        this.ins = ins;
    }

    public byte getCla() {
        return cla;
    }

    public void setCla(byte cla) {
        this.cla = cla;
    }

    public byte getSw1() {
        return sw1;
    }

    public void setSw1(byte sw1) {
        this.sw1 = sw1;
    }

    public byte getSw2() {
        return sw2;
    }

    public void setSw2(byte sw2) {
        this.sw2 = sw2;
    }

    public int getResponseLength() {
        return responseLength;
    }

    public void setResponseLength(int responseLength) {
        this.responseLength = responseLength;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

}
