/*
 * Mutable holder of four settings, code, length, flag and count, each read and written through a
 * plain getter and setter pair with no checks; the class only stores the values and applies none
 * of them itself.
 */
package com.dorvovan.oaf.apiv3.device.serialport;

public class SerialPortConfig {
    private int code;
    private int length;
    private char flag;
    private int count;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public char getFlag() {
        return flag;
    }

    public void setFlag(char flag) {
        this.flag = flag;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
