package com.mf.mpos.pub.result;

/**
 * value defaults to false, so check error to tell unset from false.
 */
public class BooleanFlagResult extends BaseResult {
    public boolean value;
}
