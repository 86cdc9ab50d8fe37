package com.mf.mpos.pub.result;

/**
 * value defaults to 0, which looks like a real zero unless error is checked.
 */
public class IntResult extends BaseResult {
    public int value;
}
