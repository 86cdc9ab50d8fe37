package com.mf.mpos.pub.result;

/**
 * data is null until assigned; no length is kept beside it.
 */
public class DataResult extends BaseResult {
    public byte[] data;
}
