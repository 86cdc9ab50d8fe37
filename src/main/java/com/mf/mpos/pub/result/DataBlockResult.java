package com.mf.mpos.pub.result;

/**
 * data stays null until assigned.
 */
public class DataBlockResult extends BaseResult {
    public byte[] data;
}
