package com.mf.mpos.pub.result;

/**
 * value stays null until assigned.
 */
public class MacType extends BaseResult {
    public String value;
}
