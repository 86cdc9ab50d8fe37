package com.mf.mpos.pub.result;

/**
 * code defaults to 0 and data to null until the setters run.
 */
public class IntBytesResult extends BaseResult {

    private int code;
    private byte[] data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
