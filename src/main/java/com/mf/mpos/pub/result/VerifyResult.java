package com.mf.mpos.pub.result;

/**
 * verified defaults to false until assigned.
 */
public class VerifyResult extends BaseResult{
    public boolean verified;
}
