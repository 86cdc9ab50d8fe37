package com.mf.mpos.pub.result;

/**
 * The arrays start as zero-filled buffers of 8, 8 and 10 bytes, so none is null by default.
 */
public class MacResult extends BaseResult {
    public byte[] mac = new byte[8];
    public byte[] macData = new byte[8];
    public byte[] macExtended = new byte[10];
}
