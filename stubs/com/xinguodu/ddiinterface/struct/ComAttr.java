package com.xinguodu.ddiinterface.struct;

/** Stand-in for the N5 driver's struct (not available here): serial port settings. */
public class ComAttr {
    private int baudRate;
    private int parity;
    private int dataBits;
    private int stopBits;

    public void setBaud(int baud) {
        this.baudRate = baud;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setParity(char parity) {
        this.parity = parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }
}
