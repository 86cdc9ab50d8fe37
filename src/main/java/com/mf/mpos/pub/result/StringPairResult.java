package com.mf.mpos.pub.result;

/**
 * first and second stay null until assigned.
 */
public class StringPairResult extends BaseResult {
    public String first;
    public String second;
}
