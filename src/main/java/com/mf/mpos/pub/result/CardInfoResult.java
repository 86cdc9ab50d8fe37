package com.mf.mpos.pub.result;

/**
 * info defaults to 0 until assigned.
 */
public class CardInfoResult extends BaseResult {
    public byte info;
}
