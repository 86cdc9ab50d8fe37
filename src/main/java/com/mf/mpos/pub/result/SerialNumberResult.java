package com.mf.mpos.pub.result;

/**
 * serialNumber starts as 8 zero bytes rather than null.
 */
public class SerialNumberResult extends BaseResult {
    public byte[] serialNumber = new byte[8];
}
