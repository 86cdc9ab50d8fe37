package com.mf.mpos.pub.result;

/**
 * data is null until assigned; length is set only by the producers that report it.
 */
public class DataResult extends BaseResult {
    public byte[] data;
    public int length;
}
