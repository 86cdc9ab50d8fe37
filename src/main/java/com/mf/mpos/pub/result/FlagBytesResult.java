package com.mf.mpos.pub.result;

/**
 * success defaults to false and data to null until the setters run.
 */
public class FlagBytesResult extends BaseResult {

    private boolean success;
    private byte[] data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
