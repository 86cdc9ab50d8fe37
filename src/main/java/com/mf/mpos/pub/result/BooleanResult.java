package com.mf.mpos.pub.result;

/**
 * value defaults to false, so check error before trusting it.
 */
public class BooleanResult extends BaseResult {
    public boolean value;
}
