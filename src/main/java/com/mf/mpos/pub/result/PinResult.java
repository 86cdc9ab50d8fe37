package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * resultCode and the arrays start null; pinExtra is set only for the longer replies.
 */
public class PinResult extends BaseResult {
    public PosConstants.ResultCode resultCode;
    public byte pinMode;
    public byte[] pinBlock;
    public byte[] pinExtra;
}
