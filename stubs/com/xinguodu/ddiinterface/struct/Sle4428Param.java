package com.xinguodu.ddiinterface.struct;

/** Stand-in for the N5 driver's struct (not available here): an SLE4428 memory access. */
public class Sle4428Param {
    private int address;
    private int area;
    private int length;

    public void setAddress(int address) {
        this.address = address;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getAddress() {
        return address;
    }

    public int getLength() {
        return length;
    }

    public int getArea() {
        return area;
    }
}
