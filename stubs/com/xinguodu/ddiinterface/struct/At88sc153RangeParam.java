package com.xinguodu.ddiinterface.struct;

/** Stand-in for the N5 driver's struct (not available here): an AT88SC153 address range. */
public class At88sc153RangeParam {
    private byte end;
    private int start;
    private int type;

    public void setEnd(byte end) {
        this.end = end;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setType(int type) {
        this.type = type;
    }
}
