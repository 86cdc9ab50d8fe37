package com.mf.mpos.pub.result;

/**
 * value starts at 0xFF, which reads as -1 signed, until it is overwritten.
 */
public class DefaultByteResult extends BaseResult {
    public byte value = (byte)0xFF;
}
