package com.mf.mpos.pub.result;

/**
 * length is kept separately and is not checked against mac.length.
 */
public class CalMacResult extends BaseResult {
    public byte[] mac;
    public int length;
}
