package com.mf.mpos.pub.result;

/**
 * dateTime stays null until assigned.
 */
public class MacType extends BaseResult {
    public String dateTime;
}
