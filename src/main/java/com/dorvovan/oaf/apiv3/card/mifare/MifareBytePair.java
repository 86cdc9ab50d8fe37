package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Two bytes returned together, as by getKeySettings; read-only outside the package.
 */
public class MifareBytePair {
    protected byte first;
    protected byte second;

    public byte getFirst() {
        return first;
    }

    public byte getSecond() {
        return second;
    }

    void setFirst(byte first) {
        this.first = first;
    }

    void setSecond(byte second) {
        this.second = second;
    }
}
