package com.mf.mpos.pub.result;

/**
 * dateTime stays null until assigned.
 */
public class DateTimeResult extends BaseResult {
    public String dateTime;
}
