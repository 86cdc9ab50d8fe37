package com.mf.mpos.pub.result;

/**
 * value stays null until assigned.
 */
public class StringResult extends BaseResult {
    public String value;
}
