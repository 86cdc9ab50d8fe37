package com.mf.mpos.pub.result;

/**
 * success defaults to false and text to null.
 */
public class MainKeyType extends BaseResult {
    public boolean success;
    public String text;
}
