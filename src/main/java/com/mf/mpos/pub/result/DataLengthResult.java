package com.mf.mpos.pub.result;

/**
 * length is a separate field, not tied to data.length.
 */
public class DataLengthResult extends BaseResult {
    public byte[] data;
    public int length;
}
