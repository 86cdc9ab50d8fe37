package com.mf.mpos.pub.result;

/**
 * code defaults to 0 and data to null; queryStatus sets the code to -1 before the exchange.
 */
public class NameCodeResult extends BaseResult {
    private byte code;
    private byte[] data;

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
