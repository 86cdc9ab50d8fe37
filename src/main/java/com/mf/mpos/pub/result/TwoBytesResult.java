package com.mf.mpos.pub.result;

/**
 * first and second stay null until assigned.
 */
public class TwoBytesResult extends BaseResult {
    public byte[] first;
    public byte[] second;
}
