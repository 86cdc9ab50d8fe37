package com.xinguodu.ddiinterface.struct;

/** Stand-in for the N5 driver's struct (not available here): one half-key DES request and its result. */
public class AukDataParam {
    private byte[] data;
    private int dataLength;
    private int keyRange;
    private int keyType;
    private int keyIndex;
    private byte[] result;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getKeyRange() {
        return keyRange;
    }

    public void setKeyRange(int keyRange) {
        this.keyRange = keyRange;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public byte[] getResult() {
        return result;
    }

    public void setResult(byte[] result) {
        this.result = result;
    }
}
