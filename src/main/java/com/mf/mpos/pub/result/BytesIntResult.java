package com.mf.mpos.pub.result;

/**
 * length is kept separately from data and is not checked against it.
 */
public class BytesIntResult extends BaseResult {
    public byte[] data;
    public int length;
}
