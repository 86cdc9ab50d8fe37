package com.mf.mpos.pub.result;

/**
 * pinBlock stays null until assigned.
 */
public class CalPinResult extends BaseResult {
    public byte[] pinBlock;
}
