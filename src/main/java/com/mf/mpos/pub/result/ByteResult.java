package com.mf.mpos.pub.result;

/**
 * value defaults to 0, unlike DefaultByteResult, which starts at 0xFF.
 */
public class ByteResult extends BaseResult {
    public byte value;
}
