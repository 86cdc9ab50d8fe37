package com.mf.mpos.pub.result;

/**
 * resultCode defaults to 0 until assigned.
 */
public class SetDateTimeResult extends BaseResult {
    public byte resultCode;
}
