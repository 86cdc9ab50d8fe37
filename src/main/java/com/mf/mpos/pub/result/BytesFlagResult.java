package com.mf.mpos.pub.result;

/**
 * data defaults to null and success to false until the setters run.
 */
public class BytesFlagResult extends BaseResult {

    private byte[] data;
    private boolean success;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
