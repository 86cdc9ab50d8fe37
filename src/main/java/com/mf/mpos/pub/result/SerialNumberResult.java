package com.mf.mpos.pub.result;

/**
 * serial starts as 8 zero bytes, never null by default.
 */
public class SerialNumberResult extends BaseResult {
    public byte[] serial = new byte[8];
}
