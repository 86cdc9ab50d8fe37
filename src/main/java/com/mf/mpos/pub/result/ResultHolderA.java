package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * Does not extend BaseResult, so it carries no error field.
 */
public class ResultHolderA {
    public PosConstants.KeyInfoHolder holder;
    public int code;
    public String text;
}
