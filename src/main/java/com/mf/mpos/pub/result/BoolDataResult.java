package com.mf.mpos.pub.result;

/**
 * flag defaults to false and data to null.
 */
public class BoolDataResult extends BaseResult {
    public boolean flag;
    public byte[] data;
}
