package com.torrovik.common;

/**
 * One ISO 7816-4 command to a card and, after the exchange, its answer: dataOut holds dataOutLen
 * bytes of response data and swa/swb the status word.
 */
public class APDUCommand {
    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private int lc;
    private int le;
    private byte[] dataIn = new byte[256];
    private byte[] dataOut = new byte[256];
    private int dataOutLen;
    private byte swa;
    private byte swb;
    private long executionTime;
    private boolean valid;

    /**
     * The command as sent: header, then Lc and the data when there is data. Without data the
     * last byte is Le; with data, Le follows only for a contactless card (contact cards fetch the
     * answer with GET RESPONSE).
     */
    public byte[] buildArrayFromCommand(boolean contactless) {
        boolean hasData = lc > 0;
        boolean withLe = !hasData || contactless;
        byte[] out = new byte[4 + (hasData ? 1 + lc : 0) + (withLe ? 1 : 0)];
        out[0] = cla;
        out[1] = ins;
        out[2] = p1;
        out[3] = p2;
        int pos = 4;
        if (hasData) {
            out[pos++] = (byte) lc;
            System.arraycopy(dataIn, 0, out, pos, lc);
            pos += lc;
        }
        if (withLe) {
            out[pos] = (byte) le;
        }
        return out;
    }

    /** Takes the card's answer: data, then SW1 SW2. An answer shorter than two bytes is invalid. */
    public void buildResponseFromArray(byte[] response) {
        valid = response != null && response.length >= 2 && response.length - 2 <= dataOut.length;
        if (!valid) {
            dataOutLen = 0;
            return;
        }
        dataOutLen = response.length - 2;
        System.arraycopy(response, 0, dataOut, 0, dataOutLen);
        swa = response[response.length - 2];
        swb = response[response.length - 1];
    }

    public boolean isValid() {
        return valid;
    }

    public byte getCla() {
        return cla;
    }

    public void setCla(byte cla) {
        this.cla = cla;
    }

    public byte getIns() {
        return ins;
    }

    public void setIns(byte ins) {
        this.ins = ins;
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

    public int getDataOutLen() {
        return dataOutLen;
    }

    public void setDataOutLen(int dataOutLen) {
        this.dataOutLen = dataOutLen;
    }

    public byte getSwa() {
        return swa;
    }

    public void setSwa(byte swa) {
        this.swa = swa;
    }

    public byte getSwb() {
        return swb;
    }

    public void setSwb(byte swb) {
        this.swb = swb;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }
}
