package com.mf.mpos.pub.result;

/**
 * success defaults to false and data to null.
 */
public class DeviceDataResult extends BaseResult {
    public boolean success;
    public byte[] data;
}
