package com.xinguodu.ddiinterface.struct;

/** Stand-in for the N5 driver's struct (not available here): an AT88SC153 data buffer. */
public class At88sc153DataParam {
    private byte[] data;
    private byte length;
    private int offset;
    private int type;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setLength(byte length) {
        this.length = length;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public byte getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }
}
