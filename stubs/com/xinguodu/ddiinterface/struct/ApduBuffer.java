package com.xinguodu.ddiinterface.struct;

/** Stand-in for the N5 driver's struct (not available here): an APDU and its length. */
public class ApduBuffer {
    private int length;
    private byte[] data;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
