package com.mf.mpos.pub.result;

/**
 * data stays null until assigned.
 */
public class DataOnlyResult extends BaseResult {
    public byte[] data;
}
