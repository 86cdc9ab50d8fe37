package com.mf.mpos.pub.result;

/**
 * value defaults to false until assigned.
 */
public class FlagResult extends BaseResult {
    public boolean value;
}
