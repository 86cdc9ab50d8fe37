package com.xinguodu.ddiinterface.struct;

/** Stand-in for the N5 driver's struct (not available here): an AT24C memory access. */
public class At24cParam {
    private int address;
    private int length;
    private int type;

    public void setAddress(int address) {
        this.address = address;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAddress() {
        return address;
    }

    public int getLength() {
        return length;
    }
}
