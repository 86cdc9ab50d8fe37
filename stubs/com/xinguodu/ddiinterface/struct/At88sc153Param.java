package com.xinguodu.ddiinterface.struct;

/** Stand-in for the N5 driver's struct (not available here): an AT88SC153 memory access. */
public class At88sc153Param {
    private int address;
    private int length;
    private int type;
    private int zone;

    public void setAddress(int address) {
        this.address = address;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public int getAddress() {
        return address;
    }

    public int getLength() {
        return length;
    }

    public int getZone() {
        return zone;
    }
}
