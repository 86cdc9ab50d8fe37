package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * Does not extend BaseResult, so it carries no error field.
 */
public class ResultHolderB {
    public PosConstants.ResultStatus status;
    public int code;
    public String text;
}
