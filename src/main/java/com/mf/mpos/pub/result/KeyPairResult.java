package com.mf.mpos.pub.result;

/**
 * Reply of readCardBasic (0x1C0A): 6 bytes of key data and a 2-byte check value; both start null.
 */
public class KeyPairResult extends BaseResult {
    private byte[] keyData;
    private byte[] checkValue;

    public byte[] getKeyData() {
        return keyData;
    }

    public void setKeyData(byte[] keyData) {
        this.keyData = keyData;
    }

    public byte[] getCheckValue() {
        return checkValue;
    }

    public void setCheckValue(byte[] checkValue) {
        this.checkValue = checkValue;
    }
}
