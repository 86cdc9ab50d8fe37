package com.mf.mpos.pub.result;

/**
 * code and message stay null until assigned.
 */
public class PinResultCode extends BaseResult {
    public String code;
    public String message;
}
