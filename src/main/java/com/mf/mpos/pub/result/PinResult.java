package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * length is stored separately from data; code and both arrays start null.
 */
public class PinResult extends BaseResult {
    public PosConstants.ResultCode code;
    public int length;
    public byte[] data;
    public byte[] extra;
}
