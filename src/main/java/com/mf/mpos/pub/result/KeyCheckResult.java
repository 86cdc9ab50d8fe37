package com.mf.mpos.pub.result;

/**
 * checkOk defaults to false and data to null until the setters run.
 */
public class KeyCheckResult extends BaseResult {

    private byte[] data;
    private boolean checkOk;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isCheckOk() {
        return checkOk;
    }

    public void setCheckOk(boolean checkOk) {
        this.checkOk = checkOk;
    }
}
