package com.mf.mpos.pub.result;

/**
 * length is kept apart from data; all fields start null or 0.
 */
public class CardMode extends BaseResult {
    public byte[] data;
    public int length;
    public byte[] extra;

    public String str1;
    public String str2;
    public String str3;
    public String str4;
}
