package com.mf.mpos.pub.result;

/**
 * Does not extend BaseResult, so it carries no error field.
 */
public class StatusInfo {
    public int code;
    public boolean flag;
    public String text;
}
