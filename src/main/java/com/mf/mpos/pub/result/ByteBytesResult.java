package com.mf.mpos.pub.result;

/**
 * code defaults to 0 and data to null.
 */
public class ByteBytesResult extends BaseResult {
    public byte code;
    public byte[] data;
}
